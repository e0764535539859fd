/*
 * Restores a button's text on the UI after a failed action and shows a short toast. The kind value
 * picks the path: 0 clears the activity's deleting flag, stops playback and reloads before
 * restoring the text, while any other value restores the text, enabling and full opacity.
 */
package app.ui;

import android.widget.Button;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class ButtonRestoreRunnable implements Runnable {


	public final int kind;
	public final MainActivity activity;
	public final Button button;
	public final CharSequence originalText;

	public ButtonRestoreRunnable(MainActivity activity, Button button, CharSequence originalText, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.button = button;
		this.originalText = originalText;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				MainActivity ma = activity;
				Button btn = button;
				CharSequence originalText = this.originalText;
				ma.deleting = false;
				ma.stopPlayback();
				ma.reloadAfterStart();
				// Kind 0 leaves the button's enabled state and alpha as they were; only the
				// default path resets those.
				btn.setText(originalText);
				Toast.makeText(ma, "Post audio failed. Retry when TTS is available.", Toast.LENGTH_SHORT).show();
			} break;

			default: {
				MainActivity activity = this.activity;
				Button button = this.button;
				CharSequence originalText = this.originalText;
				button.setText(originalText);
				button.setEnabled(true);
				button.setAlpha(1f);
				Toast.makeText(activity, "Could not attach quote. Retry when online.",
				                Toast.LENGTH_SHORT).show();
			} break;

		}
	}

}
