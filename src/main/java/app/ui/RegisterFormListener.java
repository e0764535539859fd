/*
 * Handles the register button. It checks the form fields in a fixed order and, on the first
 * failure, shows the message in the status view and stops. Otherwise it locks the form's buttons
 * and builds a ChatThreadState from freshly read values plus an optional inline image. That state,
 * together with every view, goes to a RegistrationTask, and the handler returns without waiting.
 */
package app.ui;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import java.util.Locale;

/**
 * Validates the registration form, then queues a RegistrationTask on backgroundExecutor with the
 * collected values and every input and button.
 */
public final class RegisterFormListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button backButton;
    public final CheckBox ageBox;
    public final Button cancelButton;
    public final EditText confirmPassword;
    public final EditText displayName;
    public final EditText email;
    public final EditText bio;
    public final EditText inviteCode;
    public final Button helpButton;
    public final Button registerButton;
    public final Button resendButton;
    public final EditText password;
    public final Button switchButton;
    public final CheckBox termsBox;
    public final TextView statusText;
    public final EditText username;

    public RegisterFormListener(MainActivity activity, EditText bio, EditText displayName, EditText username, EditText email, EditText password, EditText confirmPassword, EditText inviteCode, CheckBox termsBox, CheckBox ageBox, Button registerButton, TextView statusText, Button switchButton, Button backButton, Button cancelButton, Button resendButton, Button helpButton) {
        this.activity = activity;
        this.username = username;
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.inviteCode = inviteCode;
        this.bio = bio;
        this.displayName = displayName;
        this.termsBox = termsBox;
        this.ageBox = ageBox;
        this.registerButton = registerButton;
        this.statusText = statusText;
        this.switchButton = switchButton;
        this.backButton = backButton;
        this.cancelButton = cancelButton;
        this.resendButton = resendButton;
        this.helpButton = helpButton;
    }

    @Override
    public final void onClick(View view) {
        final EditText emailInput = this.email;
        final EditText passwordInput = this.password;
        final EditText confirmInput = this.confirmPassword;
        final EditText inviteInput = this.inviteCode;
        final EditText bioInput = this.bio;
        final EditText displayNameInput = this.displayName;
        final boolean termsAccepted = this.termsBox.isChecked();
        final boolean ageConfirmed = this.ageBox.isChecked();
        // trustedHubUrl holds the trimmed username and profileImageUri the trimmed email. The
        // password is read untrimmed, so leading or trailing spaces count toward it.
        String trustedHubUrl = androidx.activity.SharedHelpers.trimmedText(this.username);
        String profileImageUri = androidx.activity.SharedHelpers.trimmedText(emailInput);
        String displayNameString = passwordInput.getText().toString();
        String confirmPasswordString = confirmInput.getText().toString();
        // Checks run top to bottom, and the first failing one supplies the message, so a bad
        // username together with mismatched passwords reports only the username. The invite code
        // is required only when the activity's firstRun is set, and the terms and age messages are
        // localized.
        String error =
                !MainActivity.isValidUsername(trustedHubUrl) ? "Username must start with a letter and contain only letters, numbers, or underscores (3-32 chars)." :
                        !MainActivity.EMAIL_PATTERN.matcher(profileImageUri).matches() ? "Please provide a valid email address." :
                                displayNameString.isEmpty() || !MainActivity.isStrongPassword(displayNameString) ? "Password must be 8+ chars with upper, lower, digit, and special." :
                                        !displayNameString.equals(confirmPasswordString) ? "Passwords do not match." :
                                                (this.activity.firstRun && inviteInput.getText().toString().trim().isEmpty()) ? "Invitation code required." :
                                                        !termsAccepted ? this.activity.localize("You must accept the Terms and Community Guidelines.", "你必须同意服务条款和社区准则。", "利用規約とコミュニティガイドラインへの同意が必要です。") :
                                                                !ageConfirmed ? this.activity.localize("You must confirm that you are 18 or older.", "你必须确认自己已年满 18 岁。", "18歳以上であることを確認してください。") :
                                                                        null;
        TextView status = this.statusText;
        if (error != null) {
            // On error the message is shown and the buttons stay enabled, so the user can correct
            // the form and submit again.
            androidx.activity.SharedHelpers.setColoredText(status, error, 185, 28, 28);
            return;
        }
        // All six buttons are disabled before the request is queued, so the form cannot be
        // submitted a second time while the task runs.
        this.registerButton.setEnabled(false);
        this.switchButton.setEnabled(false);
        this.backButton.setEnabled(false);
        this.cancelButton.setEnabled(false);
        this.resendButton.setEnabled(false);
        this.helpButton.setEnabled(false);
        status.setText("Sending registration...");
        status.setTextColor(this.activity.mutedColor);
        // Values are read again from the inputs here. Invite code, bio and display name are
        // trimmed, and confirmPasswordString2 holds the invite code, not the password
        // confirmation.
        String trustedHubUrl2 = androidx.activity.SharedHelpers.trimmedText(this.username);
        String profileImageUri2 = androidx.activity.SharedHelpers.trimmedText(emailInput);
        String displayNameString2 = passwordInput.getText().toString();
        String confirmPasswordString2 = androidx.activity.SharedHelpers.trimmedText(inviteInput);
        String biography = androidx.activity.SharedHelpers.trimmedText(bioInput);
        String profileDisplayName = androidx.activity.SharedHelpers.trimmedText(displayNameInput);
        // An empty string means no image is sent.
        String uri = "";
        Uri attachmentUri = this.activity.attachmentUri;
        if (attachmentUri != null) {
            // A picked image is sent inline as a data URI.
            try {
                String type = this.activity.getContentResolver().getType(this.activity.attachmentUri);
                // Only a MIME type that starts with image/, in any letter case, is accepted. So
                // IMAGE/PNG passes, while a null type or video/mp4 leaves uri empty.
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("image/")) {
                    // The result has the form data:image/png;base64, followed by what encodeImage
                    // returns for the URI and 8388608.
                    uri = "data:" + type + ";base64," + this.activity.encodeImage(this.activity.attachmentUri, 8388608);
                }
            } catch (Exception e) {
                // Registration goes on without the image.
            }
        }
        // The two checkboxes are read again instead of reusing termsAccepted and ageConfirmed; the
        // validation above already required both to be checked.
        final ChatThreadState chatThreadStateNewItems = new ChatThreadState(trustedHubUrl2, profileImageUri2, displayNameString2, confirmPasswordString2, biography, profileDisplayName, uri, this.termsBox.isChecked(), this.ageBox.isChecked());
        final Button registerButton = this.registerButton;
        final Button switchButton = this.switchButton;
        final Button backButton = this.backButton;
        final Button cancelButton = this.cancelButton;
        final Button resendButton = this.resendButton;
        final Button helpButton = this.helpButton;
        // Every input, the status view and the six buttons go to RegistrationTask, which runs on
        // backgroundExecutor while this handler returns at once.
        this.activity.backgroundExecutor.execute(new RegistrationTask(this.activity, chatThreadStateNewItems, status, bioInput, displayNameInput, this.username, emailInput, passwordInput, confirmInput, inviteInput, this.termsBox, this.ageBox, switchButton, helpButton, resendButton, backButton, cancelButton, registerButton));
    }
}
