/*
 * Dialog button handler for a group member action. Action 0 transfers ownership to the member and
 * any other action removes the member. Both start a background MemberActionCall for the group with
 * a confirmation text that names the member.
 */
package app.ui;

import android.content.DialogInterface;

import art.lazying.echomind.MainActivity;

public final class TransferDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final GroupSummary request;
    public final MemberProfile member;

    public TransferDialogListener(MainActivity activity1, GroupSummary request1, MemberProfile member1, int action1) {
        action = action1;
        activity = activity1;
        request = request1;
        member = member1;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        // The pressed button index is ignored; only the action fixed at construction decides what
        // happens.
        switch (action) {
            case 0:
                activity.startBackgroundTask(
                        request,
                        new MemberActionCall(activity, request, member, 1),
                        "Ownership transferred to " + member.displayName() + ".");
                break;
            default:
                activity.startBackgroundTask(
                        request,
                        new MemberActionCall(activity, request, member, 0),
                        member.displayName() + " removed.");
                break;
        }
    }
}
