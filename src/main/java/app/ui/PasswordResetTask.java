/*
 * A Runnable with two jobs, chosen by constructor. Mode 0 resets a password through the account
 * repository and posts to the UI thread either an ActionTask with the returned message or a
 * UiTask5 with an error message. Mode 1 runs for the invite panel: if the field is still attached,
 * it takes a new pending token, hides the status, row and both buttons, and hands an ActionTask
 * carrying an InviteFieldsUpdater to the background executor. The fields are shared across modes
 * with different meanings, so each case casts them back.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class PasswordResetTask implements Runnable {
    public final MainActivity activity;
    public final EditText emailField;
    public final TextView statusView;
    /**
     * The email string in mode 0 and the row layout in mode 1.
     */
    public final Object arg1;
    public final Button primaryButton;
    public final Button secondaryButton;
    /**
     * The reset code in mode 0 and a label in mode 1.
     */
    public final Object arg2;
    /**
     * The new password in mode 0 and the frame panel in mode 1.
     */
    public final Object arg3;
    /**
     * Typed as TextView so it can hold an EditText in mode 0 and the assist label in mode 1.
     */
    public final TextView confirmField;
    /**
     * Typed as Button, which Switch extends, so it holds the switch in mode 0 and the added button
     * in mode 1.
     */
    public final Button toggle;

    public final int mode;
    public PasswordResetTask(MainActivity activity, String email, String code, String newPassword,
            EditText confirmField, EditText emailField,
            TextView statusView, Button primaryButton, Button secondaryButton, Switch retrySelectedAudio) {
        this.mode = 0;
        this.activity = activity;
        this.arg1 = email;
        this.arg2 = code;
        this.arg3 = newPassword;
        this.emailField = confirmField;
        this.confirmField = emailField;
        this.statusView = statusView;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.toggle = retrySelectedAudio;
    }
    public PasswordResetTask(MainActivity mainActivity, EditText field, TextView status, LinearLayout row,
            Button primary, Button secondary, TextView label, FrameLayout panel,
            TextView assistLabel, Button added) {
        this.mode = 1;
        this.activity = mainActivity;     this.emailField = field;
        this.statusView = status;          this.arg1 = row;
        this.primaryButton = primary;      this.secondaryButton = secondary;
        this.arg2 = label;                 this.arg3 = panel;
        this.confirmField = assistLabel;   this.toggle = added;
    }

    @Override
    public void run() {
        final int op = mode;
        final Object o3 = arg3;
        final Object o4 = arg2;
        final Object o5 = arg1;
        switch (op) {
            case 0: {
                // requestPasswordReset
                MainActivity mainActivity = this.activity;
                String email = (String) o5;
                String resetCode = (String) o4;
                String newPassword = (String) o3;
                EditText passwordField = this.emailField;
                EditText confirmField = (EditText) this.confirmField;
                TextView status = this.statusView;
                Button primary = this.primaryButton;
                Button secondary = this.secondaryButton;
                Switch toggle = (Switch) this.toggle;
                try {
                    String message = mainActivity.accountRepository.resetPassword(email, resetCode, newPassword);
                    // Both outcomes go through runOnUiThread, which is where the views are
                    // touched.
                    mainActivity.runOnUiThread(new ActionTask(passwordField, confirmField, status, message, primary, secondary));
                } catch (Exception ex) {
                    // Only a SyncException's own message reaches the user; any other failure gets
                    // a fixed connection hint.
                    String message = ex instanceof SyncException ? ex.getMessage() : "Password reset failed. Check the connection and try again.";
                    mainActivity.runOnUiThread(new UiTask5(status, message, primary, secondary, toggle, 2));
                }
                break;
            }
            default: {
                // Hides the controls and loads the invite fields in the background.
                MainActivity activity = this.activity;
                View settingsScroll = (LinearLayout) o5;
                TextView primaryButton = (TextView) o4;
                FrameLayout settingsContent = (FrameLayout) o3;
                // If the field was detached before this ran, nothing is hidden and no load starts.
                if (this.emailField.isAttachedToWindow()) {
                    // The pre-increment gives each load a new token: e.g. pendingCount 3 becomes 4
                    // and the updater carries 4, so a later load always gets a larger token.
                    int token = ++activity.pendingCount;
                    InviteFieldsUpdater updater = new InviteFieldsUpdater(activity, this.emailField, token, primaryButton, settingsContent, this.confirmField, this.toggle);
                    View statusOrLegacy = this.statusView;
                    statusOrLegacy.setVisibility(View.GONE);
                    settingsScroll.setVisibility(View.GONE);
                    View primaryAction = this.primaryButton;
                    primaryAction.setVisibility(View.GONE);
                    View secondaryAction = this.secondaryButton;
                    secondaryAction.setVisibility(View.GONE);
                    // The views, now hidden, are passed with the updater to an ActionTask run on
                    // the background executor.
                    activity.backgroundExecutor.execute(new ActionTask(activity, primaryAction, secondaryAction, statusOrLegacy, settingsScroll, updater, 1));
                }
                break;
            }
        }
    }
}
