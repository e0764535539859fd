/*
 * Opens a member picker over the activity's friends in mode 0, and starts a background member
 * fetch in any other mode. The picker pre-checks friends already in activity.attachments and hands
 * the choices to MultiChoiceListener and to DialogChoiceListener2, which receives the same button
 * this listener holds.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class MembersDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final IconButton view;

    public MembersDialogClickListener(
            MainActivity activity,
            IconButton view,
            int mode
    ) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        // Only case 0 uses this index, walking friends to fill the parallel name and checked
        // arrays.
        int index = 0;

        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                ArrayList<SenderInfo> friends = activity.friends;
                // With no friends there is nothing to pick, so no dialog opens.
                if (friends.isEmpty()) {
                    return;
                }
                String[] names = new String[friends.size()];
                boolean[] selected = new boolean[friends.size()];
                while (index < friends.size()) {
                    SenderInfo friend = (SenderInfo) friends.get(index);
                    names[index] = activity.getFriendDisplayName(friend);
                    // Entry i of names and of selected both describe friends.get(i), which is the
                    // pairing setMultiChoiceItems needs.
                    selected[index] = activity.attachments.contains(friend.id);
                    index++;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Select members").setMultiChoiceItems(names, selected, new MultiChoiceListener(2, activity)).setNegativeButton("Cancel", null).setPositiveButton("Done",
                                new DialogChoiceListener2(activity, 3, this.view))
                        .show();
                return;
            }

            default: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                IconButton button = this.view;
                // The button is disabled before MemberFetchTask runs, so a second tap cannot queue
                // another fetch.
                button.setEnabled(false);
                activity.backgroundExecutor.execute(new MemberFetchTask(activity, button, 1));
                return;
            }
        }
    }
}
