/*
 * Dialog button handler for a multi-choice list of group candidates. It gathers the items whose
 * checked flag is set and passes their ids to MemberListUpdateTask through startBackgroundTask.
 * Mode 0 adds members and refuses an empty selection. The other mode submits the admin list even
 * when it is empty.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class MemberSelectionListener implements DialogInterface.OnClickListener {
    /** 0 adds the checked friends as members, otherwise the checked members become admins. */
    private final int mode;
    private final MainActivity activity;
    private final ArrayList items;
    private final boolean[] checked;
    private final GroupSummary target;

    public MemberSelectionListener(MainActivity a, ArrayList candidates, boolean[] selected, GroupSummary group, int actionMode) {
                this.mode = actionMode;this.activity=a; items=candidates; checked=selected; target=group;        }
    @Override public void onClick(DialogInterface d, int index){switch(mode){case 0:addMembers(d,index);break;default:updateAdmins(d,index);break;}}
    private void  addMembers(DialogInterface dialog, int ignored) {
        MainActivity a = activity;
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // checked runs parallel to items and needs at least as many entries. Mode 0 expects
        // SenderInfo items.
        for (int i = 0; i < items.size(); i++) if (checked[i]) ids.add(((SenderInfo)items.get(i)).id);
        // The toast replaces the task, so no request is made for an empty add.
        if (ids.isEmpty()) { Toast.makeText(a, "Select at least one friend.", Toast.LENGTH_SHORT).show(); return; }
        // Task mode 1 adds members. The text is passed along with the task as its success message.
        a.startBackgroundTask(target, new MemberListUpdateTask(a,target,ids,1), "Members added.");
    }

    private void  updateAdmins(DialogInterface dialog, int ignored) {
        MainActivity a = activity;
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // Admin mode expects MemberProfile items and uses their userId.
        for (int i = 0; i < items.size(); i++) if (checked[i]) ids.add(((MemberProfile)items.get(i)).userId);
        a.startBackgroundTask(target, new MemberListUpdateTask(a,target,ids,0), "Group admins updated.");
    }
}
