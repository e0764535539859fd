package app.ui;

import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

// Checks a username (kind 0) or an invitation code (other kinds) and posts the result to the UI thread.
public final class VerificationTask implements Runnable {

    public final int kind;

    public final MainActivity activity;

    /**
     * For kind 0 this is checked as a username; for any other kind it is passed as the invitation
     * code.
     */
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
                    MainActivity activity52 = activity;
                    try {
                        // This call blocks. Both the result and any error reach the views only
                        // through runOnUiThread.
                        boolean taken52 = activity52.authClient2.checkUsernameAvailable(username);
                        activity52.runOnUiThread(new UsernameVerifiedTask(button, statusView, taken52));
                        return;
                    } catch (Exception e52) {
                        // Only a RequestException's own message is shown; any other exception gets
                        // the generic text.
                        String msg52 = e52 instanceof RequestException ? e52.getMessage() : "Unable to verify username right now.";
                        activity52.runOnUiThread(new ButtonResetTask2(button, statusView, msg52, 0));
                        return;
                    }
                default:
                    MainActivity activity53 = activity;
                    try {
                        InviteInfo info53 = activity53.messageStore2.fetchInvitation(username);
                        activity53.runOnUiThread(new ActivityTask(activity53, button, info53, statusView));
                        return;
                    } catch (Exception e53) {
                        // A non-blank message is shown trimmed, so "  expired " shows "expired". A
                        // null or blank message falls back to the generic text.
                        String msg53 = e53.getMessage() != null && !e53.getMessage().trim().isEmpty() ? e53.getMessage().trim() : "Unable to verify invitation right now.";
                        activity53.runOnUiThread(new ButtonResetTask2(button, statusView, msg53, 1));
                        return;
                    }
            }
    }
}
