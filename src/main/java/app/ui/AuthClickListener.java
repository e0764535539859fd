/*
 * Handles taps for two auth forms, picked by which constructor built the listener: sign-in and
 * password update. Each path checks the two text inputs on the UI thread. On failure it writes an
 * error into the status view and stops. Otherwise it disables the form's controls, shows a
 * progress message in the activity's muted colour and submits a task to the activity's background
 * executor. The task receives the status view and the controls, so restoring them is left to it.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.SharedHelpers;
import art.lazying.echomind.MainActivity;

public final class AuthClickListener implements View.OnClickListener {
    // 0 = sign-in form, 1 = password update form
    public final int kind;
    public final MainActivity activity;
    public final EditText firstInput;
    public final EditText secondInput;
    public final Switch toggle;
    public final TextView status;
    public final Button primaryButton;
    public final Button secondaryButton;
    /**
     * Holds the invitation IconButton for kind 0 and the phone string for kind 1.
     */
    public final Object extra;

    /**
     * Sign-in constructor; it stores the IconButton values in Button and Object fields, which
     * onClick casts back.
     */
    public AuthClickListener(MainActivity mainActivity, EditText editText, EditText editText2, Switch switchView, TextView textView, Button button, IconButton actionButton, IconButton actionButton2) {
        this.kind = 0;
        this.activity = mainActivity;
        this.firstInput = editText;
        this.secondInput = editText2;
        this.toggle = switchView;
        this.status = textView;
        this.primaryButton = button;
        this.secondaryButton = actionButton;
        this.extra = actionButton2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                // These casts hold only for kind 0, whose constructor stores IconButtons in
                // secondaryButton and extra.
                IconButton registerButton = (IconButton) this.secondaryButton;
                IconButton invitationButton = (IconButton) this.extra;
                int iAuthInkColor = MainActivity.INK_COLOR;
                // The username goes through SharedHelpers.trimmedText while the password is taken
                // as typed, so spaces inside a password are kept and count as non-empty.
                String username = SharedHelpers.trimmedText(this.firstInput);
                String password = this.secondInput.getText().toString();
                TextView status = this.status;
                if (username.isEmpty() || password.isEmpty()) {
                    SharedHelpers.setColoredText(status, "Username and password are required.", 0xb9, 0x1c, 0x1c);
                    return;
                }
                Button primaryButton = this.primaryButton;
                primaryButton.setEnabled(false);
                registerButton.setEnabled(false);
                invitationButton.setEnabled(false);
                status.setText("Signing in...");
                MainActivity signInActivity = this.activity;
                status.setTextColor(signInActivity.mutedColor);
                // The attempt value is read on the UI thread before queuing and passed to the task
                // along with the remember-me switch state.
                StampedText invitation = signInActivity.accountRepository.nextAttempt();
                boolean remember = this.toggle.isChecked();
                signInActivity.backgroundExecutor.execute(new LoginTask(signInActivity, username, password, remember, invitation, primaryButton, registerButton, invitationButton, status));
                return;
            default:
                String phone = (String) this.extra;
                int iAuthInkColor2 = MainActivity.INK_COLOR;
                EditText currentInput = this.firstInput;
                String currentPassword = currentInput.getText().toString();
                EditText newPasswordInput = this.secondInput;
                String newPassword = newPasswordInput.getText().toString();
                // Strength is checked only on the first input; the equality test below then
                // guarantees the second input holds the same string.
                boolean strong = MainActivity.isStrongPassword(currentPassword);
                TextView status2 = this.status;
                String error;
                if (!strong) {
                    error = "Password must be 8+ chars with upper, lower, digit, and special.";
                } else {
                    // Example: "Abcdef1!" entered twice passes both checks, while "Abcdef1!" and
                    // "Abcdef1?" is strong but fails equality and shows the mismatch message.
                    if (currentPassword.equals(newPassword)) {
                        Button resetButton = this.primaryButton;
                        resetButton.setEnabled(false);
                        Button deleteButton = this.secondaryButton;
                        deleteButton.setEnabled(false);
                        Switch resetSwitch = this.toggle;
                        resetSwitch.setEnabled(false);
                        status2.setText("Updating password...");
                        MainActivity passwordActivity = this.activity;
                        status2.setTextColor(passwordActivity.mutedColor);
                        passwordActivity.backgroundExecutor.execute(new PasswordResetTask(passwordActivity, phone, currentPassword, newPassword, currentInput, newPasswordInput, status2, resetButton, deleteButton, resetSwitch));
                        return;
                    }
                    error = "Passwords do not match.";
                }
                // Both validation failures end here with the same colour triple the sign-in branch
                // uses, leaving the controls enabled for another try.
                SharedHelpers.setColoredText(status2, error, 0xb9, 0x1c, 0x1c);
                return;
        }
    }

    /**
     * Password-update constructor; kind is 1, both Buttons are stored as plain Buttons, and str
     * becomes extra, which onClick later reads as the phone.
     */
    public AuthClickListener(MainActivity mainActivity, EditText editText, EditText editText2, TextView textView, Button button, Button button2, Switch switchView, String str) {
        this.kind = 1;
        this.activity = mainActivity;
        this.firstInput = editText;
        this.secondInput = editText2;
        this.status = textView;
        this.primaryButton = button;
        this.secondaryButton = button2;
        this.toggle = switchView;
        this.extra = str;
    }
}
