/*
 * Handles clicks in two friend menus, chosen by the which field. Menu 0 offers opening the chat
 * thread or the profile, while the other menu adds pin toggling and alias editing. Pinning
 * rewrites a session-scoped JSON array of friend ids in the settings store's SharedPreferences,
 * then re-renders and reloads the friend list. Alias editing opens a dialog whose Save button is
 * handled by DialogActionListener. Pin and alias actions do nothing for assistant entries or when
 * ensureSettingsLoaded returns false.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class FriendMenuListener implements DialogInterface.OnClickListener {
    /**
     * Selects the menu layout, not the clicked entry; the clicked position arrives as item in
     * onClick.
     */
    public final int which;
    public final MainActivity activity;
    public final SenderInfo friend;

    public FriendMenuListener(MainActivity activity, SenderInfo friend, int labelIndex) {
        this.which = labelIndex;
        this.activity = activity;
        this.friend = friend;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        switch (this.which) {
            case 0:
                SenderInfo senderInfo = this.friend;
                MainActivity activity = this.activity;
                // In this two-entry menu, any item other than 0 opens the profile.
                if (item == 0) {
                    activity.openThread(senderInfo, null, 0);
                } else {
                    activity.showProfileDialog(senderInfo.id, senderInfo.name, false);
                }
                return;
            default:
                SenderInfo senderInfo2 = this.friend;
                boolean systemFriend = senderInfo2.isAssistant;
                int profileUserId = senderInfo2.id;
                MainActivity activity2 = this.activity;
                if (item == 0) {
                    activity2.openThread(senderInfo2, null, 0);
                    return;
                } else if (item == 1) {
                    // Assistant friends cannot be pinned, and nothing happens if the settings
                    // cannot be loaded.
                    if (!systemFriend && activity2.ensureSettingsLoaded()) {
                        // Read before toggling so the toast describes the change just made: a
                        // friend who was pinned is now unpinned.
                        boolean pinned = activity2.isPinnedId(profileUserId);
                        int userId = profileUserId;
                        AccountStore store = activity2.settingsStore;
                        String pinnedJson = ((SharedPreferences) store.second).getString(store.sessionScopedKey("pinned_friend_ids_json"), "[]");
                        // togglePinnedId works on the stored JSON text with the id as a string; a
                        // null result is saved as an empty array so the key never holds null.
                        String updated = MainActivity.togglePinnedId(pinnedJson, String.valueOf(userId));
                        if (updated == null) {
                            updated = "[]";
                        }
                        ((SharedPreferences) store.second).edit().putString(store.sessionScopedKey("pinned_friend_ids_json"), updated).apply();
                        activity2.renderFriends();
                        String message = pinned ? activity2.localize("Friend unpinned.", "已取消置顶好友。", "友だちのピン留めを解除しました。") : activity2.localize("Friend pinned.", "好友已置顶。",
                                                                                                                                                  "友だちをピン留めしました。");
                        activity2.loadFriends(false);
                        Toast.makeText(
                            activity2,
                            message,
                            Toast.LENGTH_SHORT).show();
                        return;
                    }
                    return;
                } else if (item == 2) {
                    if (!systemFriend && activity2.ensureSettingsLoaded()) {
                        EditText input = new EditText(activity2);
                        input.setSingleLine(true);
                        // Prefills the current alias with the cursor at its end, and shows the
                        // display name as a hint for the blank case.
                        input.setText(activity2.getFriendAlias(profileUserId));
                        input.setHint(senderInfo2.displayName());
                        input.setSelection(input.getText().length());
                        new AlertDialog.Builder(activity2)
                            .setTitle(activity2.localize("Friend alias", "好友备注名", "友だちの別名"))
                            .setMessage(
                                activity2.localize("Leave blank to use their profile name or username.", "留空则显示对方的姓名或用户名。",
                                                   "空欄にするとプロフィール名またはユーザー名を表示します。"))
                            .setView(input)
                            .setPositiveButton(activity2.localize("Save", "保存", "保存"), new DialogActionListener(activity2, input, senderInfo2, 1))
                            .setNegativeButton(activity2.localize("Cancel", "取消", "キャンセル"), null).show();
                        return;
                    }
                    return;
                } else {
                    activity2.showProfileDialog(profileUserId, senderInfo2.name, false);
                    return;
                }
        }
    }
}
