/*
 * Runnable that re-enables two buttons and writes a message into a status view through
 * SharedHelpers.setColoredText with fixed color arguments. The two constructors differ only in
 * parameter order and in the mode they record. Mode 0 enables the buttons before setting the text
 * and mode 1 sets the text first, but both paths end in the same state.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import androidx.activity.SharedHelpers;

public final class ButtonResetTask implements Runnable {
    /**
     * Set by whichever constructor is called: 0 from the (button, button, view, message) form and
     * 1 from the (view, message, button, button) form.
     */
    public final int mode;
    public final Button primaryButton;
    public final Button secondaryButton;
    public final TextView statusView;
    public final String message;

    public ButtonResetTask(Button button, Button button2, TextView textView, String str) {
        this.mode = 0;
        this.primaryButton = button;
        this.secondaryButton = button2;
        this.statusView = textView;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        View view = this.secondaryButton;
        View view2 = this.primaryButton;
        String str = this.message;
        TextView textView = this.statusView;
        switch (i) {
            case 0:
                view2.setEnabled(true);
                view.setEnabled(true);
                SharedHelpers.setColoredText(textView, str, 185, 28, 28);
                return;
            default:
                SharedHelpers.setColoredText(textView, str, 185, 28, 28);
                view2.setEnabled(true);
                view.setEnabled(true);
                return;
        }
    }

    public ButtonResetTask(TextView textView, String str, Button button, Button button2) {
        this.mode = 1;
        this.statusView = textView;
        this.message = str;
        this.primaryButton = button;
        this.secondaryButton = button2;
    }
}
