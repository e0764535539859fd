/*
 * Handles the save click of the invitation options dialog. It validates the group name, wraps the
 * chosen options in an InviteOptionsUpdater, and hands that to the activity's updateInvitation
 * along with a success message and the views that the activity reports to.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

/**
 * Saves the invitation options dialog. A group name is required while the group switch is on.
 */
public final class InvitationOptionsListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final EditText groupNameInput;
    public final LinearLayout container;
    public final Switch groupSwitch;
    public final Switch requireSwitch;
    public final TextView statusText;
    public final MainActivity activity;
    public final IconButton statusHandler;
    public final InviteCode session;

    public InvitationOptionsListener(AlertDialog dialog, EditText groupNameInput, LinearLayout container, Switch groupSwitch,
            Switch requireSwitch, TextView statusText, MainActivity activity, IconButton statusHandler, InviteCode session) {
        this.dialog = dialog;
        this.groupNameInput = groupNameInput;
        this.container = container;
        this.groupSwitch = groupSwitch;
        this.requireSwitch = requireSwitch;
        this.statusText = statusText;
        this.activity = activity;
        this.statusHandler = statusHandler;
        this.session = session;
    }

    @Override
    public void onClick(View view) {
        String groupName = androidx.activity.SharedHelpers.trimmedText(groupNameInput);
        // With the group switch on, a blank or whitespace-only name marks the input with an error
        // and returns without dismissing, so the user can correct it in place.
        if (groupSwitch.isChecked() && groupName.isEmpty()) {
            groupNameInput.setError("Group name is required.");
            groupNameInput.requestFocus();
            return;
        }
        // With the group switch off, the trimmed name is passed as is, which may be empty.
        InviteOptionsUpdater updater = new InviteOptionsUpdater(activity, session, requireSwitch, groupSwitch, groupName);
        activity.updateInvitation(updater, "Invitation options saved.", container, statusText, statusHandler);
        // The dialog closes as soon as updateInvitation returns.
        dialog.dismiss();
    }
}
