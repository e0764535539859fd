/*
 * Carries the activity, the invitation and its row's views into the dialog callback. On click, it
 * passes them to MainActivity.updateInvitation together with an InviteUpdateTask of kind 1 and the
 * success text.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

/** The delete confirmation's positive button: deletes the unused invitation. */
public final class InvitationDeleteTask implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final InviteCode invitation;
    public final LinearLayout layout;
    public final TextView statusView;
    public final IconButton actionButton;

    public InvitationDeleteTask(MainActivity activity, InviteCode invitation, LinearLayout layout, TextView statusView, IconButton actionButton, int kind) {
        this.activity = activity;
        this.invitation = invitation;
        this.layout = layout;
        this.statusView = statusView;
        this.actionButton = actionButton;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and which arguments are not read, so every click runs the same update.
        activity.updateInvitation(new InviteUpdateTask(activity, invitation, 1), "Invitation deleted.", layout, statusView, actionButton);
    }
}
