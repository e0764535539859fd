/*
 * Handles a pick from a group member list by asking for confirmation before acting on that member.
 * The picked index is used directly as a position in members, so the list must be in the same
 * order as the items shown in the picker. Kind 0 asks to make the member owner, and other kinds
 * ask to remove them. The positive button passes group and member to TransferDialogListener with
 * kind 0 or 1 to match.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

// Member picker handlers: confirm an ownership transfer (kind 0) or a member removal (other kinds).
public final class MemberActionListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final MainActivity activity;

    public final GroupSummary group;

    public final ArrayList members;

    public MemberActionListener(MainActivity activity, GroupSummary group, ArrayList members, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.group = group;
        this.members = members;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        ArrayList members = this.members;
        GroupSummary group = this.group;
        MainActivity activity = this.activity;
            switch (kind) {
                case 0:
                    {
                        // An index outside members throws IndexOutOfBoundsException before any
                        // dialog is built.
                        MemberProfile member = (MemberProfile)members.get(which);
                        new AlertDialog.Builder(activity)
                            .setTitle("Make " + member.displayName() + " owner?")
                            .setMessage("You will become an admin. Only the new owner can delete the group or transfer ownership again.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Transfer", new TransferDialogListener(activity, group, member, 0))
                            .show();
                        return;
                    }
                default:
                    {
                        MemberProfile member = (MemberProfile)members.get(which);
                        new AlertDialog.Builder(activity).setTitle("Remove " + member.displayName() + "?").setMessage("They will lose access to this group and its live updates.").setNegativeButton("Cancel", null).setPositiveButton("Remove", new TransferDialogListener(activity, group, member, 1)).show();
                        return;
                    }
            }
    }
}
