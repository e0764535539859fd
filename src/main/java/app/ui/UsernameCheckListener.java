/*
 * Handles the two buttons of a sign-up form. Action 0 validates the username locally. If it is
 * valid, the listener disables the button, shows a checking message and runs a VerificationTask on
 * the background executor with the same button and status view. Any other action passes the field,
 * status and button to submitInvitationCode.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class UsernameCheckListener implements View.OnClickListener {

    public final int action;

    public final MainActivity activity;

    public final EditText input;

    public final TextView status;

    public final Button button;

    public UsernameCheckListener(MainActivity mainActivity, EditText editText, TextView textView, Button button, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.input = editText;
        this.status = textView;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // The trimmed text is read before validation, and this is the value sent to
                // VerificationTask.
                String username = androidx.activity.SharedHelpers.trimmedText(this.input);
                TextView textView = this.status;
                // When validation fails, the button stays enabled and no check starts. The status
                // view is handed to validateUsername.
                if (MainActivity.validateUsername(this.input, textView)) {
                    Button button = this.button;
                    // The button is disabled before the task is queued, and this listener never
                    // enables it again. The button is passed on to VerificationTask.
                    button.setEnabled(false);
                    androidx.activity.SharedHelpers.setColoredText(textView, "Checking availability...", 180, 83, 9);
                    MainActivity mainActivity = this.activity;
                    mainActivity.backgroundExecutor.execute(new VerificationTask(mainActivity, username, button, textView, 0));
                    return;
                }
                return;
            default:
                this.activity.submitInvitationCode(this.input, this.status, this.button);
                return;
        }
    }
}
