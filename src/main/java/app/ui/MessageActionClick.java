/*
 * Click listener bound to one ChatMessage3. By kind, it selects the message's thread, opens the
 * reaction picker, or shows an action menu; any other kind opens the sender's profile dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class MessageActionClick implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final ChatMessage3 post;

    public MessageActionClick(MainActivity activity, ChatMessage3 post, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.post = post;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 1: {
                ChatMessage3 chatMessage3 = this.post;
                MainActivity mainActivity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                mainActivity.selectThread(chatMessage3);
                return;
            }
            case 0: {
                ChatMessage3 chatMessage = this.post;
                MainActivity mainActivity1 = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                mainActivity1.showReactionPicker(chatMessage);
                return;
            }
            case 2: {
                ChatMessage3 post = this.post;
                MainActivity activity = this.activity;
                int senderId = post.senderId;
                int inkColor = MainActivity.INK_COLOR;
                // Quote, React and Refetch enhancement are always offered. Edit appears only for
                // simple text, Unsend only for the user's own message that is not still in the
                // outbox, and Report and Block only for messages with a server id above 0 from
                // someone else. Example: another user's simple text message 57 gives Quote, React,
                // Refetch enhancement, Edit, Report message and Block user.
                ArrayList actions = new ArrayList();
                actions.add("Quote");
                actions.add("React");
                actions.add("Refetch enhancement");
                if (activity.isSimpleTextMessage(post)) actions.add("Edit");
                if (senderId == activity.currentUserId && !post.isOutboxItem()) actions.add("Unsend");
                if (post.messageId > 0 && senderId != activity.currentUserId) {
                    actions.add("Report message");
                    actions.add("Block user");
                }
                // The dialog shows localized labels, but DialogActionListener receives the
                // unlocalized list built above.
                new AlertDialog.Builder(activity).setTitle(activity.localize("Group message actions", "群组消息操作", "グループメッセージ操作")).setItems(activity.localizeMenuLabels(actions), new DialogActionListener(activity, actions, post, 4)).show();
                return;
            }

            default: {
                ChatMessage3 message = this.post;
                MainActivity mainActivity3 = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                mainActivity3.showProfileDialog(message.senderId, message.senderUsername, false);
            }

        }


    }
}
