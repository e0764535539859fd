/*
 * Handles a dialog button press for a group by switching on mode. Mode 0 hands the group to the
 * activity's removal handler, and 1 starts a background leave task. Any other mode starts a
 * background delete task. Each background task carries its own success message.
 */
package app.ui;

import android.content.DialogInterface;

import art.lazying.echomind.MainActivity;

public final class GroupDialogAction implements DialogInterface.OnClickListener {
    public final GroupSummary group;
    public final int mode;

    public GroupDialogAction(MainActivity activity, GroupSummary group, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.group = group;
    }

    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int action;
        GroupSummary group;
        MainActivity activity = this.activity;
        action = this.mode;
        group = this.group;
        switch (action) {
            case 0:
                activity.handleGroupRemoval(group, null, 0);
                return;
            case 1:
                // Modes 1 and 2 both go through startBackgroundTask, each passing a
                // GameInviteHandler built with the matching mode number.
                activity.startBackgroundTask(group, new GameInviteHandler(activity, group, 1), "Left group.");
                return;
            default:
                activity.startBackgroundTask(group, new GameInviteHandler(activity, group, 2), "Group deleted.");
                return;
        }
    }
}
