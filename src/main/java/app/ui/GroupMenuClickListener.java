/*
 * Handles every entry of a group's menu with one click listener, choosing the behaviour by the
 * action code. Many actions call straight into MainActivity. Others build an AlertDialog whose
 * buttons hand off to MemberActionListener, MemberSelectionListener, GroupDialogAction or
 * DialogShowListener5, with a small mode number telling those handlers which operation to run. For
 * the multi-choice dialogs, the same boolean array goes to both the tick listener and the confirm
 * listener, so confirming reads the ticks made in the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import art.lazying.echomind.LegacyWebActivity;
import art.lazying.echomind.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class GroupMenuClickListener implements View.OnClickListener {

    /**
     * Each code from 0 to 23 has its own case; any other value falls to default, which opens the
     * rename dialog.
     */
    public final int action;

    public final MainActivity activity;

    public final GroupSummary group;

    public GroupMenuClickListener(MainActivity mainActivity, GroupSummary groupSummary, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.group = groupSummary;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        // alias defaults to "", so the alias field opens empty when the user has no member entry.
        // index is shared by whichever case builds a label array, and it starts at 0 because only
        // one case runs per click.
        String alias = "";
        int index = 0;
        GroupSummary groupSummary = this.group;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 10:
                mainActivity.showGroupInvite(groupSummary);
                return;
            case 13:
                // currentAccountKey is set to the group id before the picker opens; the picker
                // call itself receives only the request code.
                mainActivity.currentAccountKey = groupSummary.id;
                mainActivity.openImagePicker(41021);
                return;
            case 19:
                boolean allowInvites = groupSummary.allowMemberInvites;
                // The task is handed the opposite of the current setting, and the notice describes
                // the new state. For example, if invites are currently allowed, the task gets
                // false and the notice reads "Member invites disabled."
                mainActivity.startBackgroundTask(groupSummary, new PolicyUpdateTask(mainActivity, groupSummary, !allowInvites, 1), !allowInvites ? "Members can invite others." : "Member invites disabled.");
                return;
            case 21:
                // An empty list ends the action with a toast and no dialog.
                ArrayList removable = mainActivity.visibleMembers(groupSummary);
                if (removable.isEmpty()) {
                    Toast.makeText(mainActivity, "No members can be removed with your current role.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] removeLabels = new String[removable.size()];
                while (index < removable.size()) {
                    MemberProfile member = (MemberProfile) removable.get(index);
                    // Each label is the display name, a middle dot and the role, so "Sam" with
                    // role "member" becomes "Sam · member". Label positions match positions in
                    // removable, which MemberActionListener also receives, so it can map a tapped
                    // row back to a member.
                    removeLabels[index] = member.displayName() + " \u00b7 " + member.role;
                    index++;
                }
                // MemberActionListener gets mode 1 here and mode 0 for ownership transfer, so the
                // same list type drives both operations.
                new AlertDialog.Builder(mainActivity).setTitle("Remove member").setItems(removeLabels, new MemberActionListener(mainActivity, groupSummary, removable, 1)).setNegativeButton("Cancel", null).show();
                return;
            case 22:
                ArrayList adminCandidates = MainActivity.filterOtherParticipants(groupSummary);
                if (adminCandidates.isEmpty()) {
                    Toast.makeText(mainActivity, "No eligible members are available.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] adminLabels = new String[adminCandidates.size()];
                // Entries start ticked when the member's role equals "admin" in any letter case,
                // so the dialog opens with the current admins selected.
                boolean[] adminChecked = new boolean[adminCandidates.size()];
                while (index < adminCandidates.size()) {
                    MemberProfile member = (MemberProfile) adminCandidates.get(index);
                    adminLabels[index] = member.displayName();
                    adminChecked[index] = "admin".equalsIgnoreCase(member.role);
                    index++;
                }
                // adminChecked is the same array object in MultiChoiceListener and
                // MemberSelectionListener, so Save sees the ticks the user changed.
                new AlertDialog.Builder(mainActivity).setTitle("Group admins").setMultiChoiceItems(adminLabels, adminChecked, new MultiChoiceListener(1, adminChecked)).setNegativeButton("Cancel", null).setPositiveButton("Save", new MemberSelectionListener(mainActivity, adminCandidates, adminChecked, groupSummary, 1)).show();
                return;
            case 23:
                ArrayList ownerCandidates = mainActivity.ownershipCandidates(groupSummary);
                if (ownerCandidates.isEmpty()) {
                    Toast.makeText(mainActivity, "Add another member before transferring ownership.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] ownerLabels = new String[ownerCandidates.size()];
                while (index < ownerCandidates.size()) {
                    // Uses the same "name · role" label format as the removal list, with positions
                    // matching ownerCandidates.
                    ownerLabels[index] = ((MemberProfile) ownerCandidates.get(index)).displayName() + " \u00b7 " + ((MemberProfile) ownerCandidates.get(index)).role;
                    index++;
                }
                new AlertDialog.Builder(mainActivity).setTitle("Transfer ownership").setItems(ownerLabels, new MemberActionListener(mainActivity, groupSummary, ownerCandidates, 0)).setNegativeButton("Cancel", null).show();
                return;
            case 0:
                mainActivity.showGroupInfoDialog(groupSummary);
                return;
            case 1:
                mainActivity.sendGroupMessage(groupSummary);
                return;
            case 2:
                // A null group makes this action do nothing.
                if (groupSummary != null) {
                    mainActivity.groupStatus = "";
                    // threadLoadRequested is set before the send, openThread and
                    // loadThreadIfNeeded calls that follow, and groupStatus is cleared first.
                    mainActivity.threadLoadRequested = true;
                    mainActivity.sendTextMessage(0, groupSummary.id, false);
                    mainActivity.openThread(groupSummary);
                    mainActivity.loadThreadIfNeeded();
                    return;
                }
                return;
            case 3:
                // A group whose id is blank or only spaces opens no challenge dialog.
                if (groupSummary != null && !groupSummary.id.trim().isEmpty()) {
                    mainActivity.showChallengeDialog(groupSummary.name, new GameInviteHandler(mainActivity, groupSummary, 0));
                    return;
                }
                return;
            case 4:
                mainActivity.openThread(groupSummary);
                return;
            case 5:
                // cancelRecording is called only when a recorder exists. The draft restore, quote
                // clearing and draft save below run either way.
                if (mainActivity.groupRecorder != null) {
                    mainActivity.cancelRecording("Voice recording discarded after leaving the group thread.");
                }
                mainActivity.restoreDraft2();
                mainActivity.quotedGroupMessage = null;
                // The screen is marked as "list" before the draft is saved and tab 5 is shown.
                mainActivity.currentScreen = "list";
                // The queued entry is matched by group id and the text still in groupMessageInput.
                mainActivity.settingsStore.setGroupDraft(groupSummary.id, MainActivity.textOf(mainActivity.groupMessageInput));
                mainActivity.showTab(5);
                return;
            case 6:
                mainActivity.showGroupInfoDialog(groupSummary);
                return;
            case 7:
                // Nothing happens unless isReady() is true. The draft is saved first, so the input
                // text is stored before the web screen starts.
                if (mainActivity.isReady()) {
                    mainActivity.settingsStore.setGroupDraft(groupSummary.id, MainActivity.textOf(mainActivity.groupMessageInput));
                    // The URL is a relative path with the id percent-encoded. For example, the id
                    // "a b" becomes "/miniprogram/group-agent/a%20b/?surface=native&theme="
                    // followed by the current app theme.
                    String url = Uri.parse("/miniprogram/group-agent/" + Uri.encode(groupSummary.id) + "/").buildUpon().appendQueryParameter("surface", "native").appendQueryParameter("theme", mainActivity.settingsStore.getAppTheme()).build().toString();
                    // localize receives three variants of the title, and its return value is used
                    // as the screen title.
                    String title = mainActivity.localize("Create together", "\u4e00\u8d77\u521b\u4f5c", "\u4e00\u7dd2\u306b\u4f5c\u308b");
                    Intent intent = new Intent(mainActivity, LegacyWebActivity.class);
                    intent.putExtra("art.lazying.echomind.extra.LEGACY_URL", url);
                    intent.putExtra("art.lazying.echomind.extra.LEGACY_TITLE", title);
                    mainActivity.startActivity(intent);
                    return;
                }
                return;
            case 8:
                mainActivity.openGroupThread(groupSummary, null, 0);
                return;
            case 9:
                mainActivity.showGroupInfoDialog(groupSummary);
                return;
            case 11:
                mainActivity.shareGroup(groupSummary);
                return;
            case 12:
                mainActivity.showGroupInvite(groupSummary);
                return;
            case 14:
                // The delete confirmation appears only when the group's ownerId equals
                // currentUserId; for any other user the tap does nothing.
                if (groupSummary != null && groupSummary.ownerId == mainActivity.currentUserId) {
                    // GroupDialogAction runs with mode 2 for Delete, while the Leave dialog
                    // further down uses mode 1.
                    new AlertDialog.Builder(mainActivity).setTitle("Delete " + groupSummary.name + "?").setMessage("This permanently deletes the group and its messages for every member.").setNegativeButton("Cancel", null).setPositiveButton("Delete", new GroupDialogAction(mainActivity, groupSummary, 2)).show();
                    return;
                }
                return;
            case 15:
                if (groupSummary != null) {
                    // findSelectedEntry may return null, and in that case the field opens with the
                    // empty alias.
                    MemberProfile myMember = mainActivity.findSelectedEntry(groupSummary);
                    EditText editText = new EditText(mainActivity);
                    editText.setSingleLine(true);
                    editText.setHint("Display name in this group");
                    if (myMember != null) {
                        alias = myMember.alias;
                    }
                    editText.setText(alias);
                    editText.setInputType(16385);
                    // Save is created without a listener. The dialog, the field and the group are
                    // passed to DialogShowListener5 (mode 0), which is registered to run when the
                    // dialog is shown.
                    AlertDialog create = new AlertDialog.Builder(mainActivity).setTitle("Set my group alias").setView(editText).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
                    create.setOnShowListener(new DialogShowListener5(mainActivity, create, editText, groupSummary, 0));
                    create.show();
                    return;
                }
                return;
            case 16:
                if (groupSummary != null) {
                    new AlertDialog.Builder(mainActivity).setTitle("Leave group").setMessage("Leave " + groupSummary.name + "?").setNegativeButton("Cancel", null).setPositiveButton("Leave", new GroupDialogAction(mainActivity, groupSummary, 1)).show();
                    return;
                }
                return;
            case 17:
                mainActivity.shareGroup(groupSummary);
                return;
            case 18:
                mainActivity.showPendingRequests(groupSummary);
                return;
            case 20:
                if (groupSummary != null) {
                    // Collects the user ids of current members so that friends already in the
                    // group are left out of the candidates.
                    HashSet memberIds = new HashSet();
                    for (MemberProfile member : (List<MemberProfile>) groupSummary.members) {
                        memberIds.add(member.userId);
                    }
                    final ArrayList friendCandidates = new ArrayList();
                    ArrayList friends = mainActivity.friends;
                    int size = friends.size();
                    while (index < size) {
                        Object next = friends.get(index);
                        index++;
                        SenderInfo friend = (SenderInfo) next;
                        int friendId = friend.id;
                        // A friend is offered only if their id is positive, is not the current
                        // user and is not already a member. For example, friend ids 0, 7 (self), 9
                        // (member) and 12 leave only 12.
                        if (friendId > 0 && friendId != mainActivity.currentUserId && !memberIds.contains(Integer.valueOf(friendId))) {
                            friendCandidates.add(friend);
                        }
                    }
                    if (friendCandidates.isEmpty()) {
                        Toast.makeText(mainActivity, "All loaded friends are already members. Refresh Friends to sync more candidates.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    String[] friendLabels = new String[friendCandidates.size()];
                    // Every entry starts unticked. This array is shared with both listeners, the
                    // same way as in the admin dialog.
                    final boolean[] friendChecked = new boolean[friendCandidates.size()];
                    for (int position = 0; position < friendCandidates.size(); position++) {
                        friendLabels[position] = ((SenderInfo) friendCandidates.get(position)).displayName();
                    }
                    new AlertDialog.Builder(mainActivity).setTitle("Add members").setMultiChoiceItems(friendLabels, friendChecked, new MultiChoiceListener(0, friendChecked)).setNegativeButton("Cancel", null).setPositiveButton("Add", new MemberSelectionListener(mainActivity, friendCandidates, friendChecked, groupSummary, 0)).show();
                    return;
                }
                return;
            default:
                if (groupSummary != null) {
                    // The rename field starts with the current name, selected on focus.
                    // DialogShowListener5 is given mode 1 here, where the alias dialog used mode
                    // 0.
                    EditText editText = new EditText(mainActivity);
                    editText.setSingleLine(true);
                    editText.setText(groupSummary.name);
                    editText.setSelectAllOnFocus(true);
                    editText.setInputType(16385);
                    AlertDialog create = new AlertDialog.Builder(mainActivity).setTitle("Rename group").setView(editText).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
                    create.setOnShowListener(new DialogShowListener5(mainActivity, create, editText, groupSummary, 1));
                    create.show();
                    return;
                }
                return;
        }
    }
}
