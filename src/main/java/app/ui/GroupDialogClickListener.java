/*
 * Handles a button in a group dialog: kind 0 saves a group alias, and any other kind renames the
 * group. It dismisses the dialog itself before handing the text to a background task with a
 * success message.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class GroupDialogClickListener implements View.OnClickListener {

    public final int kind;

    public final MainActivity activity;

    public final EditText input;

    public final AlertDialog dialog;

    public final GroupSummary group;

    public GroupDialogClickListener(MainActivity activity, EditText input, AlertDialog dialog, GroupSummary group, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: saveGroupAlias(view); break;
            default: renameGroup(view); break;
        }
    }

    private void saveGroupAlias(View view) {
        String alias = MainActivity.textOf(input);
        dialog.dismiss();
        // An empty alias is allowed and reported as cleared.
        activity.startBackgroundTask(group, new AliasUpdateTask(activity, group, alias, 1), alias.isEmpty() ? "Group alias cleared." : "Group alias saved.");
    }

    private void renameGroup(View view) {
        String name = MainActivity.textOf(input);
        // An empty name shows a toast and leaves the dialog open so the user can type again.
        if (name.isEmpty()) {
            Toast.makeText(activity, "Group name required", Toast.LENGTH_SHORT).show();
        } else {
            dialog.dismiss();
            activity.startBackgroundTask(group, new AliasUpdateTask(activity, group, name, 0), "Group renamed.");
        }
    }
}
