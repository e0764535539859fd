/*
 * Stores six buttons, a status view and a message when built; when run, it enables every button
 * again and writes the message to the status view through SharedHelpers.setColoredText.
 */
package app.ui;

import android.widget.Button;
import android.widget.TextView;

import androidx.activity.SharedHelpers;

/** Puts a failed form back: its six buttons enabled again and the message in red. */
public final class ButtonStateTask implements Runnable {
    public final int mode;
    public final Button[] buttons;
    public final TextView statusView;
    public final String message;

    public ButtonStateTask(Button first, Button second, Button third, Button fourth, Button fifth, Button sixth, TextView statusView, String message, int mode) {
        this.mode = mode;
        // The buttons go into an array in argument order so run can loop over them; a null
        // argument is accepted here but throws when run reaches it.
        this.buttons = new Button[]{first, second, third, fourth, fifth, sixth};
        this.statusView = statusView;
        this.message = message;
    }

    @Override
    public final void run() {
        for (Button button : buttons) {
            button.setEnabled(true);
        }
        // This runs only after the loop, so a failure on any button leaves the message unwritten.
        SharedHelpers.setColoredText(statusView, message, 185, 28, 28);
    }
}
