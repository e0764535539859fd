/*
 * Carries a registration from the form to its result in two steps that share one set of form
 * widgets. A mode-0 task, built with the form's ChatThreadState, checks any invite code, calls
 * accountRepository.register and posts its outcome with runOnUiThread. On success that outcome is
 * a new mode-1 task holding the RegistrationResult, and on failure a ButtonStateTask with an error
 * message. The mode-1 task shows a success message chosen from the result, clears the form and
 * turns the submit button into a way back to login.
 */
package app.ui;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.SharedHelpers;

import art.lazying.echomind.MainActivity;

/**
 * mode, set by the constructor used, picks the branch in run, and payload is cast to the type that
 * mode expects.
 */
public final class RegistrationTask implements Runnable {
   public final Button backButton;
   public final EditText birthdayField;
   public final Button cancelButton;
   public final Button closeButton;
   public final EditText confirmField;
   public final EditText emailField;
   public final EditText extraField;
   public final Button helpButton;
   public final EditText inviteField;
   public final MainActivity activity;
   public final EditText nameField;
   public final EditText passwordField;
   public final Button resendButton;
   public final Button submitButton;
   /**
    * Holds a ChatThreadState in mode 0 and a RegistrationResult in mode 1; any other type would
    * fail the cast in run.
    */
   public final Object payload;
   public final TextView statusView;
   public final CheckBox termsCheckBox;
   public final CheckBox marketingCheckBox;
   public final int mode;

   public RegistrationTask(MainActivity activity, ChatThreadState payload, TextView statusView, EditText nameField, EditText emailField, EditText passwordField, EditText confirmField, EditText inviteField, EditText birthdayField, EditText extraField, CheckBox termsCheckBox, CheckBox marketingCheckBox, Button submitButton, Button cancelButton, Button resendButton, Button backButton, Button helpButton, Button closeButton) {
      this.mode = 0;
      this.activity = activity;
      this.payload = payload;
      this.statusView = statusView;
      this.nameField = nameField;
      this.emailField = emailField;
      this.passwordField = passwordField;
      this.confirmField = confirmField;
      this.inviteField = inviteField;
      this.birthdayField = birthdayField;
      this.extraField = extraField;
      this.termsCheckBox = termsCheckBox;
      this.marketingCheckBox = marketingCheckBox;
      this.submitButton = submitButton;
      this.cancelButton = cancelButton;
      this.resendButton = resendButton;
      this.backButton = backButton;
      this.helpButton = helpButton;
      this.closeButton = closeButton;
   }

   /**
    * Built only by the mode-0 run, which passes its own widget references on unchanged.
    */
   public RegistrationTask(MainActivity activity, TextView statusView, RegistrationResult payload, EditText nameField, EditText emailField, EditText passwordField, EditText confirmField, EditText inviteField, EditText birthdayField, EditText extraField, CheckBox termsCheckBox, CheckBox marketingCheckBox, Button submitButton, Button cancelButton, Button resendButton, Button backButton, Button helpButton, Button closeButton) {
      this.mode = 1;
      this.activity = activity;
      this.statusView = statusView;
      this.payload = payload;
      this.nameField = nameField;
      this.emailField = emailField;
      this.passwordField = passwordField;
      this.confirmField = confirmField;
      this.inviteField = inviteField;
      this.birthdayField = birthdayField;
      this.extraField = extraField;
      this.termsCheckBox = termsCheckBox;
      this.marketingCheckBox = marketingCheckBox;
      this.submitButton = submitButton;
      this.cancelButton = cancelButton;
      this.resendButton = resendButton;
      this.backButton = backButton;
      this.helpButton = helpButton;
      this.closeButton = closeButton;
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0: {
         // Background step: validate the invite, register, then hand the result to the UI thread
         ChatThreadState credential = (ChatThreadState)this.payload;
         // footer carries the invite code. An empty string skips the invitation check, and null
         // throws NullPointerException, which the catch below turns into the network message.
         String inviteCode = (String)credential.footer;
         String message;
         try {
            if (!inviteCode.isEmpty()) {
               InviteInfo invite = this.activity.socialRepository.fetchInvitation(inviteCode);
               if (!invite.hasSelection()) {
                  // enabled decides which refusal is shown. In either case register is never
                  // called.
                  throw new RequestException(invite.enabled ? "This invitation has no remaining uses."
                        : "This invitation is disabled.");
               }
            }
            // Registration runs only after the invite check passes or is skipped. Its result goes
            // to a fresh mode-1 task so the widget updates run on the UI thread.
            RegistrationResult result = this.activity.accountRepository.register(credential);
            this.activity.runOnUiThread(new RegistrationTask(this.activity, this.statusView, result, this.nameField, this.emailField, this.passwordField, this.confirmField, this.inviteField, this.birthdayField, this.extraField, this.termsCheckBox, this.marketingCheckBox, this.submitButton, this.cancelButton, this.resendButton, this.backButton, this.helpButton, this.closeButton));
            return;
         } catch (Exception e) {
            // Only RequestException text reaches the user. Any other exception produces the
            // fixed network message.
            message = e instanceof RequestException ? e.getMessage()
                  : "Registration failed. Check the network and try again.";
         }
         // Reached only on failure; the ButtonStateTask gets the message together with the same
         // buttons and status view.
         this.activity.runOnUiThread(new ButtonStateTask(this.submitButton, this.backButton, this.helpButton, this.closeButton, this.resendButton, this.cancelButton, this.statusView, message, 1));
         return;
      }
      default: {
         RegistrationResult result = (RegistrationResult)this.payload;
         String message = result.email;
         // result.email is kept as the message only when the email changed, is unconfirmed, the
         // confirmation was sent and the text is not blank. For example emailChanged true,
         // confirmed false, sent true with a blank email gives the check-your-email text, while
         // emailChanged false always gives the log-in text whatever sent holds.
         if (result.emailChanged && !result.confirmed) {
            if (!result.sent) {
               message = "Account created. We could not auto-send the confirmation email. Please verify your address from Settings after login.";
            } else if (message == null || message.trim().isEmpty()) {
               message = "Account created successfully. Please check your email before logging in.";
            }
         } else {
            message = "Account created successfully. You can now log in.";
         }
         SharedHelpers.setColoredText(this.statusView, message, 21, 128, 61);
         // Null entries are skipped, so any of these seven fields may be absent; the loop bound 7
         // matches the array length.
         EditText[] fields = {this.nameField, this.emailField, this.passwordField, this.confirmField, this.inviteField, this.birthdayField, this.extraField};
         for (int index = 0; index < 7; index++) {
            TextView field = fields[index];
            if (field != null) {
               field.setText("");
            }
         }
         // The checkboxes and buttons are not null-checked, so each must exist when this runs.
         this.termsCheckBox.setChecked(false);
         this.marketingCheckBox.setChecked(false);
         Button submit = this.submitButton;
         submit.setText("Back to login");
         submit.setEnabled(true);
         this.cancelButton.setEnabled(true);
         this.resendButton.setEnabled(true);
         this.backButton.setEnabled(true);
         this.helpButton.setEnabled(true);
         this.closeButton.setEnabled(true);
         // Replaces any earlier listener on the submit button, so its next tap runs
         // ActionClickListener6 with action 15.
         submit.setOnClickListener(new ActionClickListener6(this.activity, 15));
      }
      }
   }
}
