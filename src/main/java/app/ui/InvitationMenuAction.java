/*
 * Click handler for one invitation's menu, with kind choosing what happens to the same InviteCode,
 * container layout, status text and button. Kind 0 toggles the invitation through updateInvitation
 * with an InviteUpdateTask, kind 1 opens an options form, and any other kind asks to confirm
 * deletion. Feedback goes to statusView.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.SharedHelpers;

import art.lazying.echomind.MainActivity;

public final class InvitationMenuAction implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final InviteCode invitation;
    public final LinearLayout layout;
    public final TextView statusView;
    public final IconButton actionButton;

    public InvitationMenuAction(MainActivity activity, InviteCode invitation, LinearLayout layout, TextView statusView, IconButton actionButton, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.invitation = invitation;
        this.layout = layout;
        this.statusView = statusView;
        this.actionButton = actionButton;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                int i = MainActivity.INK_COLOR;
                // The message is chosen from the state before the toggle: an active invitation
                // reports "disabled." and an inactive one "enabled.".
                activity.updateInvitation(new InviteUpdateTask(activity, invitation, 0), "Invitation " + (invitation.active ? "disabled." : "enabled."), this.layout, this.statusView, this.actionButton);
                return;
            }
            case 1: {
                int i = MainActivity.INK_COLOR;
                MainActivity activity = this.activity;
                LinearLayout form = SharedHelpers.newLinearLayout(activity, 1);
                form.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), 0);
                // The form starts from the invitation's current autoFriend, autoGroup and group
                // name values.
                Switch autoFriend = new Switch(activity);
                autoFriend.setText("Auto become friends");
                autoFriend.setChecked(invitation.autoFriend);
                Switch autoGroup = new Switch(activity);
                autoGroup.setText("Create group for invitation");
                autoGroup.setChecked(invitation.autoGroup);
                EditText groupName = activity.createSingleLineInput("Group name");
                groupName.setText(invitation.autoGroupName);
                form.addView(autoFriend);
                form.addView(autoGroup);
                // -1 is MATCH_PARENT width, and the name field is 48 dp tall.
                form.addView(groupName, new LinearLayout.LayoutParams(-1, activity.dp(48)));
                // Save gets a null listener here. Its handling is attached when the dialog shows,
                // through DialogShowListener, which receives the dialog, all three form views, the
                // status view, the button and the invitation.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Invitation Options").setView(form).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
                dialog.setOnShowListener(new DialogShowListener(dialog, groupName, this.layout, autoGroup, autoFriend, this.statusView, activity, this.actionButton, invitation));
                dialog.show();
                return;
            }
            default: {
                int i = MainActivity.INK_COLOR;
                InviteCode invitation = this.invitation;
                // A code used at least once is refused before any dialog opens, with the status
                // text shown in color components 185, 28, 28.
                if (invitation.usedCount > 0) {
                    SharedHelpers.setColoredText(this.statusView, "Used invitations cannot be deleted.", 185, 28, 28);
                    return;
                }
                // Only confirming Delete runs InvitationDeleteTask; Cancel just closes the dialog.
                new AlertDialog.Builder(activity).setTitle("Delete invitation?").setMessage("Delete unused code " + invitation.code + "? This cannot be undone.").setPositiveButton("Delete", new InvitationDeleteTask(activity, invitation, this.layout, this.statusView, this.actionButton, 0)).setNegativeButton("Cancel", null).show();
                return;
            }
        }
    }
}
