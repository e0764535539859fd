/*
 * Runs a blocking check on the text held in username and posts the outcome, together with the
 * given button and status view, to the UI thread. Kind 0 asks the account repository about the
 * username and passes the returned boolean to UsernameVerifiedTask. Other kinds look the text up
 * as an invitation code and pass the InviteInfo to ActivityTask.
 */
package app.ui;

import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

// Checks a username (kind 0) or an invitation code (other kinds) and posts the result to the UI thread.
public final class VerificationTask implements Runnable {

    public final int kind;

    public final MainActivity activity;

    public final String username;

    public final Button button;

    public final TextView statusView;

    public VerificationTask(MainActivity activity, String username, Button button, TextView statusView, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.username = username;
        this.button = button;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String username = this.username;
        Button button = this.button;
        TextView statusView = this.statusView;
        MainActivity activity = this.activity;
            switch (kind) {
                case 0:
                    try {
                        boolean taken = activity.accountRepository.checkUsernameAvailable(username);
                        activity.runOnUiThread(new UsernameVerifiedTask(button, statusView, taken));
                        return;
                    } catch (Exception e) {
                        // Only a RequestException's message reaches the user; any other exception
                        // is replaced by a generic line.
                        String usernameMessage = e instanceof RequestException ? e.getMessage() : "Unable to verify username right now.";
                        activity.runOnUiThread(new ButtonResetTask2(button, statusView, usernameMessage, 0));
                        return;
                    }
                default:
                    try {
                        InviteInfo info = activity.socialRepository.fetchInvitation(username);
                        activity.runOnUiThread(new ActivityTask(activity, button, info, statusView));
                        return;
                    } catch (Exception e) {
                        // Invitation errors show any non-blank message, trimmed; a null or
                        // whitespace-only message falls back to the generic text. ButtonResetTask2
                        // gets code 0 for username failures and 1 for invitation failures.
                        String inviteMessage = e.getMessage() != null && !e.getMessage().trim().isEmpty() ? e.getMessage().trim() : "Unable to verify invitation right now.";
                        activity.runOnUiThread(new ButtonResetTask2(button, statusView, inviteMessage, 1));
                        return;
                    }
            }
    }
}
