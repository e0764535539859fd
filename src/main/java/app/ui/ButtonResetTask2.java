/*
 * Re-enables a button and writes a message into a text view through SharedHelpers.setColoredText,
 * as a Runnable so it can be posted to run later.
 */
package app.ui;

import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class ButtonResetTask2 implements Runnable {
    public final int mode;
    public final Button button;
    public final TextView view;
    public final String message;

    public ButtonResetTask2(Button button, TextView view, String message, int mode) {
        this.mode = mode;
        this.button = button;
        this.view = view;
        this.message = message;
    }

    @Override
    public final void run() {
        int i;
        // Any nonzero mode takes this branch and passes the number 28 in two argument slots. Only
        // mode 0 falls through to the second set of fixed numbers.
        if (this.mode != 0) {
            this.button.setEnabled(true);
            i = 28;
            androidx.activity.SharedHelpers.setColoredText(this.view, this.message, 185, i, i);
            return;
        }
        this.button.setEnabled(true);
        i = 83;
        androidx.activity.SharedHelpers.setColoredText(this.view, this.message, 180, i, 9);
    }
}
