/*
 * Routes a dialog button or list choice to one of nine handlers, chosen by the kind number given
 * at construction. The three Object fields carry whatever that handler needs, and onClick casts
 * them to that handler's types, so each caller must pair a kind with matching objects. Most
 * handlers call back into MainActivity to report, block, edit or unsend messages, change post
 * visibility, or save aliases and titles. One stores a dictation locale, and one postpones a
 * prompt before opening a link. List dialogs pass the chosen row as which.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    /**
     * Selects the handler in onClick; values 0 to 7 each name one handler, and every other value
     * falls through to the dictation locale handler.
     */
    public final int kind;

    /**
     * Usually the MainActivity; for kind 0 it is the SharedPreferences, and for the default kind
     * the DictationController.
     */
    public final Object target;

    public final Object source;

    public final Object payload;

    public DialogActionListener(Object target, Object source, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.source = source;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The casts below throw ClassCastException if target, source or payload do not match the
        // kind, for example a Post passed with kind 2.
        switch (kind) {
            case 2: reportOrBlockUser((MainActivity) target, (ChatThreadState) source, (String) payload, dialog, which); break;
            case 6: changePostVisibility((MainActivity) target, (Post) source, (String[]) payload, dialog, which); break;
            case 5: reportAiMessage((MainActivity) target, (AiMessageRef) source, (String) payload, dialog, which); break;
            case 3: handleDmMessageAction((MainActivity) target, (ArrayList<String>) source, (ChatMessage) payload, dialog, which); break;
            case 4: handleGroupMessageAction((MainActivity) target, (ArrayList<String>) source, (ChatMessage3) payload, dialog, which); break;
            case 1: saveFriendAlias((MainActivity) target, (EditText) source, (SenderInfo) payload, dialog, which); break;
            case 7: renameConversation((MainActivity) target, (EditText) source, (ChatRef) payload, dialog, which); break;
            case 0: postponeAndOpen((SharedPreferences) target, (Activity) source, (Uri) payload, dialog, which); break;
            default: saveDictationLocale((DictationController) target, (AccountStore) source, (ArrayList<String>) payload, dialog, which); break;
        }
    }

    /**
     * Saves the locale tag at the tapped row index into the private dictation preferences, but
     * only while the given view is attached and active; the controller is refreshed in either
     * case.
     */
    private static void saveDictationLocale(DictationController controller, AccountStore threadView, ArrayList<String> localeTags, DialogInterface ignored, int which) {
        if (threadView.isViewAttachedAndActive()) {
            controller.activity.getSharedPreferences("echomind_native_dictation", Context.MODE_PRIVATE).edit().putString("locale", localeTags.get(which)).apply();
        }
        controller.refresh();
    }

    private static void reportAiMessage(MainActivity activity, AiMessageRef message, String reportTitle, DialogInterface ignored, int which) {
        // Reports the message by its server id under the ai_message type, using the dialog title
        // passed as payload.
        activity.reportContent(message.serverId, "ai_message", reportTitle);
    }

    private static void saveFriendAlias(MainActivity activity, EditText input, SenderInfo alias, DialogInterface ignored, int action) {
        String aliasValue = androidx.activity.SharedHelpers.trimmedText(input);
        // Limits the alias to 64 code points rather than chars, so a surrogate pair is never
        // split: 70 emoji, 140 chars, become the first 64 emoji, 128 chars.
        if (aliasValue.codePointCount(0, aliasValue.length()) > 64) {
            aliasValue = aliasValue.substring(0, aliasValue.offsetByCodePoints(0, 64));
        }

        try {
            AccountStore store = activity.settingsStore;
            // Reads the current alias map from the session-scoped preference key, defaulting to an
            // empty JSON object, and passes it through sanitizeStringMap before editing.
            JSONObject aliases = MainActivity.sanitizeStringMap(new JSONObject(((SharedPreferences) store.second)
                    .getString(store.sessionScopedKey("friend_aliases_json"), "{}")));
            String aliasKey = String.valueOf(alias.id);
            // An empty alias deletes the entry for this sender id instead of storing an empty
            // string.
            if (aliasValue.isEmpty()) {
                aliases.remove(aliasKey);
            } else {
                aliases.put(aliasKey, aliasValue);
            }
            // settingsStore is read again and the key rebuilt from the same name; an empty object
            // is written if serialization gives null.
            AccountStore updatedStore = activity.settingsStore;
            String serialized = aliases.toString();
            ((SharedPreferences) updatedStore.second).edit()
                    .putString(updatedStore.sessionScopedKey("friend_aliases_json"), serialized != null ? serialized : "{}")
                    .apply();
            // The friend list is rendered after the new map has been handed to apply, which
            // updates the in-memory preferences at once.
            activity.renderFriends();
            String result = aliasValue.isEmpty()
                    ? activity.localize("Alias cleared.", "备注名已清除。", "別名を削除しました。")
                    : activity.localize("Alias saved.", "备注名已保存。", "別名を保存しました。");
            activity.showPositionFallback();
            Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            Toast.makeText(activity, "Alias could not be saved.", Toast.LENGTH_SHORT).show();
        }
    }

    private static void postponeAndOpen(SharedPreferences preferences, Activity activity, Uri uri, DialogInterface ignored, int action) {
        // Sets the later timestamp to now plus 86400000 ms, that is 24 hours, before trying to
        // open the link, so the postponement is stored even if opening fails.
        preferences.edit().putLong("later", System.currentTimeMillis() + 86400000L).apply();

        try {
            // If no app can view the URI, or starting it fails in any other way, the error is
            // ignored silently.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignoredError) {
        }
    }

    private static void renameConversation(MainActivity activity, EditText input, ChatRef conversation, DialogInterface ignored, int action) {
        // The title is used exactly as typed, with no trimming or empty check. It goes to the
        // local store first, then to the server over the socket, and then the list is refreshed.
        String name = input.getText().toString();
        activity.conversationStore.updateConversationTitle(conversation.id, name);
        activity.sendSocketRequest("rename_conversation", new ActionDispatcher(conversation, 5, name));
        activity.refreshConversationList();
    }

    private static void changePostVisibility(MainActivity activity, Post post, String[] values, DialogInterface dialog, int which) {
        // The dialog is closed first, so it goes away even when the ownership check below rejects
        // the change.
        dialog.dismiss();
        String selected = values[which];
        if (!activity.isActiveComment(post)) {
            Toast.makeText(activity, "Only the owner can change visibility.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Nothing is sent when the chosen value equals the current visibility; otherwise the title
        // shows progress and background task 29 runs with the post and the new value.
        if (selected != null && !selected.equals(post.visibility)) {
            if (activity.titleText != null) activity.titleText.setText("Updating post #" + post.postId + " visibility...");
            activity.backgroundExecutor.execute(new ActivityTask((Object) activity, (Object) post, (Object) selected, 29));
        }
    }

    private static void handleGroupMessageAction(MainActivity activity, ArrayList<String> actions, ChatMessage3 message, DialogInterface dialog, int which) {
        // The row label, not its position, picks the action, so these English strings must match
        // the list labels exactly; a label with no match does nothing.
        String action = actions.get(which);
        if ("Quote".equals(action)) activity.selectThread(message);
        else if ("React".equals(action)) activity.showReactionPicker(message);
        else if ("Refetch enhancement".equals(action)) activity.refetchEnhancement(message);
        else if ("Edit".equals(action)) {
            if (!activity.isSimpleTextMessage(message)) Toast.makeText(activity, "Only your synced text messages can be edited.", Toast.LENGTH_SHORT).show();
            else {
                // Both draft calls run before editTarget and the input text are set, so they act
                // on the state that existed before editing began.
                activity.restoreDraft2();
                activity.sendDraft();
                activity.editTarget = message;
                activity.groupDraftText = message.content;
                if (activity.groupMessageInput != null) activity.groupMessageInput.setText(message.content);
                activity.quotedGroupMessage = null;
                // The thread tab is opened and the cursor moved to the end of the text only when a
                // group is active and the thread screen is showing.
                if (activity.activeGroup != null && "thread".equals(activity.currentScreen)) {
                    activity.showTab(5);
                    if (activity.groupMessageInput != null) {
                        activity.groupMessageInput.setSelection(activity.groupMessageInput.length());
                        activity.groupMessageInput.requestFocus();
                    }
                }
                activity.groupStatus = "Editing message. Send saves it with the same message id.";
                if (activity.statusLabel != null) activity.statusLabel.setText(activity.groupStatus);
            }
        } else if ("Unsend".equals(action)) {
            ArrayList<ChatMessage3> messages = activity.groupMessages;
            // There are three cases. An outbox item only gets a status message. A synced message,
            // with a positive id and neither pending nor failed, is unsent through the server.
            // Anything else is treated as a local queued copy and dropped.
            if (message.isOutboxItem()) {
                activity.groupStatus = "Queued media stays in the private outbox until it syncs or a reviewed voice is discarded.";
                activity.loadThreadIfNeeded();
            } else if (message.messageId > 0 && !message.pending && !message.failed) {
                // Requiring currentUserId above zero keeps a signed-out id of 0 from matching a
                // sender id of 0.
                if (message.senderId == activity.currentUserId && activity.currentUserId > 0) {
                    activity.connectFriendsSocket();
                    JSONObject request = new JSONObject();
                    try {
                        request.put("type", "group_unsend");
                        // The id goes out under both group_message_id and message_id.
                        request.put("group_message_id", message.messageId);
                        request.put("message_id", message.messageId);
                        if (activity.activeGroup != null) request.put("group_id", activity.activeGroup.id);
                        if (activity.socketClient != null && activity.socketClient.send(request)) Toast.makeText(activity, "Unsend requested.", Toast.LENGTH_SHORT).show();
                        else Toast.makeText(activity, "Group socket is offline.", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                        Toast.makeText(activity, "Unsend failed.", Toast.LENGTH_SHORT).show();
                    }
                } else Toast.makeText(activity, "Only your synced group messages can be unsent.", Toast.LENGTH_SHORT).show();
            } else {
                // The local copy is removed from the list and its client id settled in the outbox.
                // The shortened list is then saved for the active group before the thread reloads.
                messages.remove(message);
                activity.settleOutbox(message.getClientMessageId());
                if (activity.activeGroup != null) activity.groupStore.saveGroupMessages(activity.activeGroup.id, messages);
                activity.loadThreadIfNeeded();
                Toast.makeText(activity, "Local queued message removed.", Toast.LENGTH_SHORT).show();
            }
        } else if ("Report message".equals(action)) activity.reportContent(message.messageId, "group_message", activity.localize("Report message", "举报消息", "メッセージを報告"));
        else if ("Block user".equals(action)) activity.blockUser(message.senderId, message.senderUsername);
    }

    private static void handleDmMessageAction(MainActivity activity, ArrayList<String> actions, ChatMessage message, DialogInterface dialog, int which) {
        String action = actions.get(which);
        if ("Quote".equals(action)) activity.selectThread(message);
        else if ("React".equals(action)) activity.showReactionMenu(message);
        else if ("Refetch enhancement".equals(action)) activity.refetchEnhancement(message);
        else if ("Edit".equals(action)) {
            if (!activity.canSendAsText(message)) Toast.makeText(activity, "Only your synced text messages can be edited.", Toast.LENGTH_SHORT).show();
            else {
                activity.restoreDraft();
                activity.saveReplyDraft();
                activity.dmEditTarget = message;
                activity.altText = message.content;
                if (activity.dmMessageInput != null) activity.dmMessageInput.setText(message.content);
                activity.pendingMessage = null;
                if (activity.dmThread != null && "thread".equals(activity.dmThreadKind)) {
                    activity.showTab(4);
                    if (activity.dmMessageInput != null) {
                        activity.dmMessageInput.setSelection(activity.dmMessageInput.length());
                        activity.dmMessageInput.requestFocus();
                    }
                }
                activity.setStatusText("Editing message. Send saves it with the same message id.");
            }
        } else if ("Unsend".equals(action)) {
            // Here a message counts as synced when its id is above zero and it is not pending.
            if (message.id > 0 && !message.pending) {
                if (message.senderId == activity.currentUserId && activity.currentUserId > 0) {
                    // The unsend request needs a non-blank DM id, since that id is sent as dm_id.
                    if (activity.dmId != null && !activity.dmId.trim().isEmpty()) {
                        activity.connectFriendsSocket();
                        JSONObject request = new JSONObject();
                        try {
                            request.put("type", "dm_unsend");
                            request.put("dm_id", activity.dmId);
                            request.put("message_id", message.id);
                            if (activity.socketClient != null && activity.socketClient.send(request)) activity.setStatusText("Unsend requested...");
                            else activity.setStatusText("Unsend failed. Friends socket is offline.");
                        } catch (Exception ignored) {
                            activity.setStatusText("Unsend failed.");
                        }
                    } else Toast.makeText(activity, "DM thread must be open before unsend.", Toast.LENGTH_SHORT).show();
                } else Toast.makeText(activity, "Only your own messages can be unsent.", Toast.LENGTH_SHORT).show();
            } else {
                // A local voice message that still holds a non-blank upload_token is cancelled
                // through cancelVoiceMessage while a DM thread is open, and the handler returns.
                // Every other local message is removed from the queue.
                if ("voice".equalsIgnoreCase(message.messageType) && !message.metadata.optString("upload_token", "").trim().isEmpty() && activity.dmThread != null && activity.dmId != null && !activity.dmId.trim().isEmpty()) {
                    activity.cancelVoiceMessage(message, SignInState.fromSession(activity.dmId, activity.dmThread, activity.settingsStore.getSessionId(), activity.currentUserId));
                    return;
                }
                activity.removeQueuedMessage(message);
            }
        } else if ("Report message".equals(action)) activity.reportContent(message.id, "dm_message", activity.localize("Report message", "举报消息", "メッセージを報告"));
        else if ("Block user".equals(action)) activity.blockUser(message.senderId > 0 ? message.senderId : activity.dmThread == null ? 0 : activity.dmThread.id, activity.dmThread == null ? "" : activity.dmThread.name);
    }

    private static void reportOrBlockUser(MainActivity activity, ChatThreadState thread, String reportTitle, DialogInterface dialog, int which) {
        // Row 0 reports the user in the header; any other row blocks that user.
        if (which == 0) activity.reportContent(((UserHandle) thread.header).userId, "user", reportTitle);
        else activity.blockUser(((UserHandle) thread.header).userId, ((UserHandle) thread.header).username);
    }
}
