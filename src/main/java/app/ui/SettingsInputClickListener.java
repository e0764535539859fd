/*
 * Applies or copies the value of one settings text field, by mode. Modes 0 and 1 submit a memory
 * item with the flag false or true. Modes 2 and 3 save a number. Higher modes copy the text to the
 * clipboard under a label.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class SettingsInputClickListener implements View.OnClickListener {
	public final int mode;
	public final MainActivity activity;
	public final EditText input;

	public SettingsInputClickListener(MainActivity activity, EditText input, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.input = input;
	}

	@Override
	public void onClick(View v) {
		switch (this.mode) {
		case 0: {
			activity.submitMemoryItem(input, false);
			break;
		}
		case 1: {
			activity.submitMemoryItem(input, true);
			break;
		}
		case 2: {
			final int e = MainActivity.parseIntClamped(input.getText().toString(), 2, 1, 3);
			((SharedPreferences) activity.settingsStore.second).edit()
					.putInt("enhancement_columns", Math.max(1, Math.min(3, e))).apply();
			// The field is refilled from the store, so it shows the value actually saved.
			input.setText(String.valueOf(activity.settingsStore.getEnhancementColumns()));
			Toast.makeText(activity, "Enhancement columns saved locally.", Toast.LENGTH_SHORT).show();
			activity.scheduleSettingsAutoSave();
			break;
		}
		case 3: {
			// The parsed value goes through setChatIdleSeconds, and the field then shows what the
			// store returns.
			final int e = MainActivity.parsePositiveInt(5, input.getText().toString());
			activity.settingsStore.setChatIdleSeconds(e);
			input.setText(String.valueOf(activity.settingsStore.getChatIdleSeconds()));
			activity.scheduleSettingsAutoSave();
			break;
		}
		case 4: {
			activity.copyToClipboard("Invitation link", input.getText().toString());
			break;
		}
		case 5: {
			activity.copyToClipboard("Landing link", input.getText().toString());
			break;
		}
		default: {
			activity.copyToClipboard("Invite code", input.getText().toString());
			break;
		}
		}
	}
}
