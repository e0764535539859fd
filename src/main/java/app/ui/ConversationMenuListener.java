/*
 * Handles clicks in the dialogs for a single conversation, and kind selects the job. Kind 0 clears
 * the chat's local messages. Kind 1 is the action menu, whose delete item opens a confirmation
 * that builds a kind 2 listener. Any other kind deletes the conversation on the server and
 * locally. Each path ends by refreshing the messages, the list or the visible tab.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class ConversationMenuListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final ChatRef conversation;

    public ConversationMenuListener(MainActivity activity, ChatRef conversation, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.conversation = conversation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int choice) {
        switch (kind) {
            case 0: {
                EchoMindRepository store = activity.conversationStore;
                String id = conversation.id;
                // Only the locally stored messages are removed; the store then touches the
                // conversation entry and the thread is redrawn.
                store.store.clearChatMessages(id);
                store.touchConversation(0, id, null);
                activity.renderMessages(conversation.id);
                activity.showErrorMessage("Chat cleared locally.");
                return;
            }
            case 1: {
                String title = conversation.title;
                String id = conversation.id;
                // Choices 0 to 4 follow the menu order: open, pin, rename, retitle, delete.
                // Other values do nothing.
                if (choice == 0) {
                    activity.openConversation(conversation);
                } else if (choice == 1) {
                    activity.togglePinnedChat(id);
                } else if (choice == 2) {
                    // The rename dialog passes this input and the conversation to a kind 7
                    // DialogActionListener, which receives the Save click.
                    TextView input = new EditText(activity);
                    input.setText(title);
                    input.setSingleLine(true);
                    input.setSelectAllOnFocus(true);
                    new AlertDialog.Builder(activity).setTitle("Rename conversation").setView(input)
                            .setPositiveButton("Save", new DialogActionListener(activity, input, conversation, 7)).setNegativeButton("Cancel", null)
                            .show();
                } else if (choice == 3) {
                    // The local title is set at once. For messages [mine but blank, not mine, mine
                    // "Plan trip"] it becomes the truncated "Plan trip". With no such message it
                    // becomes "Conversation " plus a short date and time (style 3 is SHORT). A
                    // server retitle request follows either way.
                    EchoMindRepository store = activity.conversationStore;
                    ArrayList messages = store.loadMessages(id);
                    int size = messages.size();
                    int index = 0;
                    // Title from the first non-blank message flagged by the store, else a timestamp.
                    while (true) {
                        if (index >= size) {
                            store.updateConversationTitle(id,
                                    "Conversation " + DateFormat.getDateTimeInstance(3, 3, Locale.getDefault())
                                    .format(new Date()));
                            break;
                        }
                        AiMessageRef message = (AiMessageRef) messages.get(index);
                        index++;
                        boolean outgoing = message.mine;
                        String text = message.content;
                        if (outgoing && !text.trim().isEmpty()) {
                            store.updateConversationTitle(id, EchoMindRepository.truncateTitle(text));
                            break;
                        }
                    }
                    activity.sendSocketRequest("ai_title_conversation", new ConversationIdWriter(conversation, 1));
                    activity.refreshConversationList();
                    activity.showErrorMessage("Title refreshed from this conversation.");
                } else if (choice == 4) {
                    // The confirmation's Delete button gets a kind 2 listener for the same
                    // conversation, which lands in the default branch below.
                    new AlertDialog.Builder(activity).setTitle("Delete conversation?").setMessage(title)
                            .setPositiveButton("Delete", new ConversationMenuListener(activity, conversation, 2)).setNegativeButton("Cancel", null)
                            .show();
                }
                return;
            }
            default: {
                // The server request and the local delete both run without waiting for a reply. An
                // open thread view is sent back to the list tab, since its conversation no longer
                // exists.
                activity.sendSocketRequest("delete_conversation", new ConversationIdWriter(conversation, 2));
                activity.conversationStore.deleteConversation(conversation.id);
                if ("thread".equals(activity.chatView)) {
                    activity.chatView = "list";
                    activity.showTab(3);
                } else {
                    activity.refreshConversationList();
                }
                return;
            }
        }
    }
}
