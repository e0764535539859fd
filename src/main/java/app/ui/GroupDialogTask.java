/*
 * Refreshes a group profile and then updates the group dialog on the UI thread; a separate kind
 * records a newly created group. Kind 0 loads the profile by group id. It then posts a new task to
 * runOnUiThread: kind 1 with the refreshed summary, or kind 2 with the old summary when loading
 * throws. Kinds 1 and 2 dismiss the dialog if it is still showing and rebuild the group info view.
 * Any other kind puts the group at the top of the list, saves it and opens its thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class GroupDialogTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final GroupSummary group;

    public GroupDialogTask(MainActivity activity, AlertDialog dialog, GroupSummary group, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.group = group;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        GroupSummary group = this.group;
        AlertDialog dialog = this.dialog;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    int inkColor = MainActivity.INK_COLOR;
                    try {
                        // Blocking load; any exception from it, or from the cast, sends the task
                        // down the cached-data path.
                        GroupSummary refreshed = (GroupSummary)activity.groupStore.loadGroupProfile(group.id).c;
                        activity.runOnUiThread(new GroupDialogTask(activity, dialog, refreshed, 1));
                        return;
                    }
                    catch (Exception ex) {
                        Log.d("EchoMindNative", "Group profile refresh failed", ex);
                        activity.runOnUiThread(new GroupDialogTask(activity, dialog, group, 2));
                        return;
                    }
                }
            case 1:
                {
                    int inkColor = MainActivity.INK_COLOR;
                    activity.getClass();
                    // The dialog may already be closed by the time this runs, so dismiss is called
                    // only when it is showing.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Only the refreshed path stores the summary; kind 2 shows the cached data
                    // without writing it back.
                    activity.upsertAccount(group);
                    activity.buildGroupInfoView(group);
                    return;
                }
            case 2:
                {
                    int inkColor = MainActivity.INK_COLOR;
                    activity.getClass();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    activity.buildGroupInfoView(group);
                    Toast.makeText(activity, "Showing cached group details.", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                {
                    ArrayList groups = activity.groups;
                    // This branch also accepts a null dialog, unlike kinds 1 and 2.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Index 0 puts the new group first, and then the whole list is saved through a
                    // CommentOutbox wrapper.
                    groups.add(0, group);
                    activity.groupStore.saveGroups(new CommentOutbox(groups));
                    // Marks the list as loaded and clears the pending helper and selected
                    // attachments, so the next create flow starts empty.
                    activity.groupsLoaded = true;
                    activity.actionHelper = null;
                    activity.attachments.clear();
                    Toast.makeText(activity, "Group created", Toast.LENGTH_SHORT).show();
                    activity.openGroupThread(group, null, 0);
                    return;
                }
        }
    }

    /**
     * Constructor for the refresh step; it always sets kind 0.
     */
    public GroupDialogTask(MainActivity activity, GroupSummary group, AlertDialog dialog) {
        this.kind = 0;
        this.activity = activity;
        this.group = group;
        this.dialog = dialog;
    }
}
