/*
 * Long-press listener for the main activity's lists, with the target type chosen by mode: 0 for a
 * friend entry, 1 for a group, and any other value for a chat. A friend gets a localized menu
 * dialog whose choices go to FriendMenuListener. A group has its pin toggled in session-scoped
 * preferences, after which the list is refreshed. A chat is handed to togglePinnedChat. Each
 * branch returns true, which consumes the long press so no ordinary click follows.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class LongPressAction implements View.OnLongClickListener {
        public final int mode;
        public final MainActivity activity;
        public final Object target;

        public LongPressAction(MainActivity activity2, Object target, int kind) {
            mode = kind;
            this.activity = activity2;
            this.target = target;
        }

        @Override
        public final boolean onLongClick(View unusedView) {
            switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                SenderInfo sender = (SenderInfo) target;
                int inkColor = MainActivity.INK_COLOR;
                // Assistant entries get a two-item menu, while others also get pin or unpin and
                // set alias. FriendMenuListener is therefore given mode 0 or 1 to match the item
                // list it receives.
                if (sender.isAssistant) {
                    new AlertDialog.Builder(activity).setTitle(activity.getFriendDisplayName(sender)).setItems(new String[]{activity.localize("Open chat", "打开聊天", "チャットを開く"), activity.localize("Open profile", "打开个人资料", "プロフィールを開く")}, new FriendMenuListener(activity, sender, 0)).setNegativeButton(activity.localize("Cancel", "取消", "キャンセル"), null).show();
                } else {
                    new AlertDialog.Builder(activity).setTitle(activity.getFriendDisplayName(sender)).setItems(new String[]{activity.localize("Open chat", "打开聊天", "チャットを開く"), activity.isPinnedId(sender.id) ? activity.localize("Unpin", "取消置顶", "ピン留めを解除") : activity.localize("Pin to top", "置顶", "上部にピン留め"), activity.localize("Set alias", "设置备注名", "別名を設定"), activity.localize("Open profile", "打开个人资料", "プロフィールを開く")}, new FriendMenuListener(activity, sender, 1)).setNegativeButton(activity.localize("Cancel", "取消", "キャンセル"), null).show();
                }
                return true;
            }
            case 1: {
                MainActivity activity2 = this.activity;
                GroupSummary group = (GroupSummary) target;
                int inkColor2 = MainActivity.INK_COLOR;
                String groupId = group.id;
                // If settings are not loaded, the group is left unchanged but the long press is
                // still consumed.
                if (!activity2.ensureSettingsLoaded()) {
                    return true;
                }
                // The pinned state is read before toggling, so a group that was pinned gets the
                // unpinned toast.
                boolean pinned = activity2.isPinnedGroup(groupId);
                AccountStore settingsStore = activity2.settingsStore;
                // The stored JSON id list defaults to an empty array. togglePinnedId's result is
                // written back, with an empty array when it returns null, and apply saves without
                // blocking.
                String pinnedJson = MainActivity.togglePinnedId(((SharedPreferences) settingsStore.second)
                        .getString(settingsStore.sessionScopedKey("pinned_group_ids_json"), "[]"), groupId);
                ((SharedPreferences) settingsStore.second).edit()
                        .putString(settingsStore.sessionScopedKey("pinned_group_ids_json"), pinnedJson != null ? pinnedJson : "[]")
                        .apply();
                // Both list calls run after the preference edit, so they read the updated pinned
                // ids.
                activity2.renderGroupList();
                String message = pinned ? activity2.localize("Group unpinned.", "已取消置顶群组。", "グループのピン留めを解除しました。") : activity2.localize("Group pinned.", "群组已置顶。", "グループをピン留めしました。");
                activity2.refreshGroupList();
                Toast.makeText(activity2, message, Toast.LENGTH_SHORT).show();
                return true;
            }
            default: {
                MainActivity activity3 = this.activity;
                ChatRef chat = (ChatRef) target;
                int inkColor3 = MainActivity.INK_COLOR;
                activity3.togglePinnedChat(chat.id);
                return true;
            }
            }
        }
    }
