/*
 * Handles two unrelated clicks, chosen by which constructor built the listener. One toggles a
 * password field between masked and visible text. The other queues a group-invite update from the
 * profile screen.
 */
package app.ui;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import art.lazying.echomind.MainActivity;

public final class PasswordVisibilityListener implements View.OnClickListener {
	public final int mode;
	public final MainActivity activity;
	public final EditText input;
	public final IconButton toggleButton;

	/**
	 * Arguments in the order input, then button, select mode 0, the password toggle.
	 */
	public PasswordVisibilityListener(MainActivity activity, EditText input, IconButton toggleButton) {
		this.mode = 0;
		this.activity = activity;
		this.input = input;
		this.toggleButton = toggleButton;
	}

	/**
	 * Button before input selects mode 1.
	 */
	public PasswordVisibilityListener(MainActivity activity, IconButton toggleButton, EditText input) {
		this.mode = 1;
		this.activity = activity;
		this.toggleButton = toggleButton;
		this.input = input;
	}

	@Override
	public void onClick(View v) {
		switch (this.mode) {
		case 0: {
			// true while the field still masks its text
			final boolean passwordMasked = (input.getInputType()
					& InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
			// The cursor position is saved before setInputType and restored after it, clamped to
			// the current text length.
			final int selectionStart = input.getSelectionStart();
			input.setInputType(InputType.TYPE_CLASS_TEXT | (passwordMasked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					: InputType.TYPE_TEXT_VARIATION_PASSWORD));
			final String text;
			// The label names the next action: once the text is shown, the button offers to hide
			// it.
			if (passwordMasked) {
				text = activity.localize("Hide password", "隐藏密码", "パスワードを非表示");
			} else {
				text = activity.localize("Show password", "显示密码", "パスワードを表示");
			}
			toggleButton.setText(text);
			input.setSelection(Math.max(0, Math.min(selectionStart, input.length())));
			break;
		}
		default: {
			// Does nothing unless the profile views exist and the group invite switch is on. The
			// button is disabled before UiTask5 is queued with the views, button, input and 6.
			if (activity.profileViews != null && activity.profileViews.groupInviteSwitch.isChecked()) {
				final StampedText stampedText = activity.newSessionRequest();
				toggleButton.setEnabled(false);
				activity.backgroundExecutor.execute(new UiTask5(activity, stampedText, activity.profileViews, toggleButton, input, 6));
			}
			break;
		}
		}
	}
}
