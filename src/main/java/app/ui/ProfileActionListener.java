/*
 * Serves the buttons of a profile view, with each listener fixed to one action by the int given at
 * construction. Action 0 offers report and block in a dialog, and actions 1 and the default open
 * the following and followers lists. Action 2 opens or requests a private chat, 3 shares a profile
 * link, and 4 calls shareProfile. Actions 2 to 4 cast the item's header to UserHandle, and action
 * 2 also casts its footer to ViewerState.
 */
package app.ui;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class ProfileActionListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final ChatThreadState item;

    public ProfileActionListener(MainActivity activity, ChatThreadState item, final int i) {
        this.action = i;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        ChatThreadState chatThreadState = this.item;
        switch (this.action) {
            case 0:
                // No report/block menu on the signed-in user's own profile.
                if (chatThreadState == null || (mainActivity.currentUserId > 0 && ((UserHandle) chatThreadState.header).userId == mainActivity.currentUserId)) {
                    return;
                }
                String[] items = new String[2];
                // The report label is kept and passed to DialogActionListener, along with mode 2
                // and the two-item list.
                String reportLabel = items[0] = mainActivity.localize("Report user", "举报用户", "ユーザーを報告");
                items[1] = mainActivity.localize("Block user", "屏蔽用户", "ユーザーをブロック");
                new AlertDialog.Builder(mainActivity)
                        .setTitle(mainActivity.localize("Profile actions", "个人资料操作", "プロフィール操作"))
                        .setItems(items, new DialogActionListener(mainActivity, chatThreadState, reportLabel, 2)).show();
                return;
            case 1:
                mainActivity.showFollowList(chatThreadState, "following");
                return;
            case 2:
                ViewerState recordingSettings = (ViewerState) chatThreadState.footer;
                UserHandle dialogRequest = (UserHandle) chatThreadState.header;
                String username = dialogRequest.username;
                int indexParsePositiveInt = dialogRequest.userId;
                // A friend goes straight into a private chat, while a non-friend with a non-empty
                // username triggers background work instead.
                if (recordingSettings.isFriend) {
                    if (recordingSettings.isFriend) {
                        SenderInfo privateChatFriend = null;
                        ArrayList friendThreads = mainActivity.friends;
                        int size = friendThreads.size();
                        // A linear search of the activity's friends; the first entry whose id
                        // matches the profile's userId is used.
                        for (int i = 0; i < size; i++) {
                            SenderInfo friend = (SenderInfo) friendThreads.get(i);
                            if (friend.id == indexParsePositiveInt) {
                                privateChatFriend = friend;
                                break;
                            }
                        }
                        if (privateChatFriend == null) {
                            // When no friend matches, a SenderInfo is built from the profile's id,
                            // username, rank and alias, so the chat can still open.
                            privateChatFriend = new SenderInfo(indexParsePositiveInt, username, dialogRequest.rank, dialogRequest.alias);
                        }
                        // Any open dialog is dismissed before the code switches to tab 4 and opens
                        // the thread.
                        if (mainActivity.activeDialog != null) {
                            mainActivity.activeDialog.dismiss();
                        }
                        mainActivity.showTab(4);
                        mainActivity.openThread(privateChatFriend, null, 0);
                        return;
                    }
                    Toast.makeText(mainActivity, "Become friends before opening a private chat.", Toast.LENGTH_SHORT).show();
                } else if (!username.isEmpty()) {
                    // Queues a LocationParcel with code 18 and the whole item on
                    // backgroundExecutor, off the UI thread.
                    mainActivity.backgroundExecutor.execute(new LocationParcel(mainActivity, 18, chatThreadState));
                }
                return;
            case 3:
                UserHandle dialogRequest2 = (UserHandle) chatThreadState.header;
                String username2 = dialogRequest2.username;
                // No link is built for an empty username.
                if (username2.isEmpty()) {
                    return;
                }
                // The title is the normalized name with @ in front, and the URL path uses the same
                // name passed through Uri.encode so reserved characters are escaped. A
                // LocationParcel with code 15 is passed as the last argument.
                this.activity.shareLinkDialog("@" + MainActivity.normalizeUsername(username2), ServerConfig.hostConfig.resolveUrl("/@" + Uri.encode(MainActivity.normalizeUsername(username2))), "EchoMind profile", new LocationParcel(mainActivity, 15, dialogRequest2));
                return;
            case 4:
                this.activity.shareProfile((UserHandle) chatThreadState.header);
                return;
            default:
                mainActivity.showFollowList(chatThreadState, "followers");
                return;
        }
    }
}
