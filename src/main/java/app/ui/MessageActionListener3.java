/*
 * Handles clicks on a chat message, with the kind chosen at construction deciding the action.
 * Kinds 0 to 2 forward the tap, quote tap or media tap to the activity. Kind 3 builds and shows an
 * action menu. Every other kind retries a queued or failed message. A retry checks in turn: an
 * open friend thread, then a usable DM id, then a pending voice message to cancel, and only then
 * resends as image, voice or text. A failed message is swapped for a copy with a progress status,
 * persisted and re-rendered before the send starts.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import java.io.File;
import java.util.ArrayList;

public final class MessageActionListener3
        implements View.OnClickListener {
    /**
     * 0 = tap, 1 = quote tap, 2 = media tap, 3 = action menu; any other value means retry.
     */
    public final int kind;
    public final MainActivity activity;
    public final ChatMessage message;

    public MessageActionListener3(MainActivity mainActivity, ChatMessage chatMessage, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.message = chatMessage;
    }

    public final void onClick(View view) {
        int kind = this.kind;
        ChatMessage message = this.message;
        MainActivity activity = this.activity;
        switch (kind) {
            default: {
                String content = message.content;
                String type = message.messageType;
                boolean failed = message.failed;
                // A retry needs a friend thread to send into; without one it only shows a toast.
                if (activity.dmThread == null) {
                    Toast.makeText(activity, "Open the friend thread before retrying.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A null or blank DM id resets the DM session and reopens the thread instead of
                // sending, and this click sends nothing.
                if (activity.dmId == null || activity.dmId.trim().isEmpty()) {
                    activity.resetDmSession();
                    activity.showThreadLoading();
                    activity.openDmThread(activity.dmThread, "Retry queued message after opening thread...");
                    return;
                }
                // A voice message still pending is cancelled with a sign-in state built from the
                // current session, not resent.
                if (MainActivity.isPendingVoice(message)) {
                    activity.cancelVoiceMessage(message, SignInState.fromSession(activity.dmId, activity.dmThread, activity.settingsStore.getSessionId(), activity.currentUserId));
                    return;
                }
                if ("image".equalsIgnoreCase(type)) {
                    ChatMessage retry = message;
                    // Only failed messages are replaced by a copy with the same id, content and
                    // metadata, an "Uploading..." status and the flags true, false. A non-failed
                    // message is passed on unchanged, so replaceMessage gets the same object
                    // twice.
                    if (failed) {
                        retry = new ChatMessage(message.id, message.senderId, content, "Uploading...", type, message.metadata, message.quote, message.enhancements, message.reactions, true, false);
                    }
                    // The list is updated, persisted and rendered before the upload, so the new
                    // status shows while the upload runs.
                    activity.replaceMessage(message, retry);
                    activity.persistQueue();
                    activity.renderMessages();
                    activity.uploadImageMessage(retry);
                    return;
                }
                if ("voice".equalsIgnoreCase(type)) {
                    ChatMessage retry = message;
                    if (failed) {
                        retry = new ChatMessage(message.id, message.senderId, content, "Retrying voice...", type, message.metadata, message.quote, message.enhancements, message.reactions, true, false);
                    }
                    activity.replaceMessage(message, retry);
                    activity.persistQueue();
                    activity.renderMessages();
                    // A non-blank upload_token in metadata sends the voice message through
                    // sendVoiceMessage without touching the local file. Without one, the local
                    // recording must be uploaded again.
                    if (!retry.metadata.optString("upload_token", "").trim().isEmpty()) {
                        if (activity.dmId == null) return;
                        if (activity.dmId.trim().isEmpty()) return;
                        activity.sendVoiceMessage(retry, SignInState.fromSession(activity.dmId, activity.dmThread, activity.settingsStore.getSessionId(), activity.currentUserId));
                        return;
                    }
                    File file = new File(retry.getLocalAudioPath());
                    // If the recording file is gone the retry ends with a status message, and the
                    // message keeps its replaced state.
                    if (!file.exists()) {
                        activity.setStatusText("The local voice recording is no longer available.");
                        return;
                    }
                    activity.uploadVoiceRecording(file, retry.getClientMessageId(), retry);
                    return;
                }
                // Blank text after trimming has nothing to send, so there is only a toast.
                if (content.trim().isEmpty()) {
                    Toast.makeText(activity, "Nothing to retry.", Toast.LENGTH_SHORT).show();
                    return;
                }
                ChatMessage retry = message;
                if (failed) {
                    retry = new ChatMessage(message.id, message.senderId, content, "Retrying...", type, message.metadata, message.quote, message.enhancements, message.reactions, true, false);
                }
                // Unlike the image and voice paths, a text message that is not failed is sent as
                // is, without a replace, persist or render.
                if (failed) {
                    activity.replaceMessage(message, retry);
                    activity.persistQueue();
                    activity.renderMessages();
                }
                activity.sendQueuedMessage(retry, activity.dmThread, "Retrying queued message...");
                return;
            }
            case 3: {
                // Options are appended in a fixed order. Example: an editable message of your own
                // gives Quote, React, Refetch enhancement, Edit, Unsend.
                int senderId = message.senderId;
                ArrayList<String> actions = new ArrayList<>();
                actions.add("Quote");
                actions.add("React");
                actions.add("Refetch enhancement");
                if (activity.canEdit(message)) {
                    actions.add("Edit");
                }
                if (senderId == activity.currentUserId) {
                    actions.add("Unsend");
                }
                // Report and Block are offered only for another user's message with a positive id,
                // and Block only when the thread is known and not already blocked.
                if (message.id > 0 && senderId != activity.currentUserId) {
                    actions.add("Report message");
                    SenderInfo thread = activity.dmThread;
                    if (thread != null && !thread.blocked) {
                        actions.add("Block user");
                    }
                }
                // The dialog shows the labels from localizeMenuLabels, while DialogActionListener
                // gets the untranslated actions list, so a chosen index matches the entry at that
                // position.
                new AlertDialog.Builder(activity)
                        .setTitle(activity.localize("Message actions", "\u6d88\u606f\u64cd\u4f5c",
                        "\u30e1\u30c3\u30bb\u30fc\u30b8\u64cd\u4f5c")).setItems(activity.localizeMenuLabels(actions), new DialogActionListener(activity, actions, message, 3))
                        .show();
                return;
            }
            case 2: {
                activity.onMessageMediaTapped(message);
                return;
            }
            case 1: {
                activity.onMessageQuoteTapped(message);
                return;
            }
            // Kind 0 falls out of the switch into the plain tap handler below.
            case 0: 
        }
        activity.onMessageTapped(message);
    }
}
