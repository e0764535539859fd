/*
 * Handles taps on a chat message row, with two modes. The constructor's argument order chooses the
 * mode: action 0 for a ChatMessage3, action 1 for a ChatMessage. Action 0 retries a failed or
 * flagged group message, using the private media outbox for outbox items or a resend for failed
 * text, and otherwise refetches the enhancement. Action 1 cancels an uploaded voice message when a
 * direct thread is known, and otherwise removes the queued message.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class MessageActionListener2 implements View.OnClickListener {

    public final int action;

    public final MainActivity activity;

    /**
     * Held as Object and cast by action: ChatMessage3 for action 0 and ChatMessage for action 1.
     */
    public final Object message;

    /**
     * For action 0, a true flag takes the retry path even when the message has not failed. For
     * action 1, it only shows a status and returns.
     */
    public final boolean flag;

    public MessageActionListener2(MainActivity mainActivity, ChatMessage3 chatMessage, boolean flag) {
        this.action = 0;
        this.activity = mainActivity;
        this.message = chatMessage;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                ChatMessage3 chatMessage = (ChatMessage3) this.message;
                boolean flag = this.flag;
                if (chatMessage.failed || flag) {
                    ArrayList groupMessages = mainActivity.groupMessages;
                    // With no active group, the retry path does nothing.
                    if (mainActivity.activeGroup != null) {
                        // Outbox items are looked up in the media queue. Other messages are resent
                        // only if they failed, so a flagged message that has not failed and is not
                        // an outbox item changes nothing.
                        if (chatMessage.isOutboxItem()) {
                            String scopeKey = mainActivity.buildScopeKey(mainActivity.settingsStore.getSessionId());
                            QueuedGroupMedia queuedGroupMedia;
                            try {
                                EchoMindRepository2 repository = mainActivity.feedList;
                                String clientMessageId = chatMessage.getClientMessageId();
                                String validGroupMediaId = EchoMindRepository2.validGroupMediaId(clientMessageId);
                                queuedGroupMedia = null;
                                // An empty id skips the scan, which leaves queuedGroupMedia null
                                // and leads to the "no matching outbox item" status.
                                if (!validGroupMediaId.isEmpty()) {
                                    // The queue is read and scanned while holding the static
                                    // groupMediaLock, and the first item whose messageId matches
                                    // is used.
                                    synchronized (EchoMindRepository2.groupMediaLock) {
                                        ArrayList readQueue = repository.readQueue(scopeKey);
                                        int size = readQueue.size();
                                        int position = 0;
                                        while (true) {
                                            if (position >= size) {
                                                break;
                                            }
                                            Object obj = readQueue.get(position);
                                            position++;
                                            QueuedGroupMedia item = (QueuedGroupMedia) obj;
                                            if (validGroupMediaId.equals(item.messageId)) {
                                                queuedGroupMedia = item;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A failed read sets a status built from the exception, with the
                                // given text as the fallback, and stops before any retry.
                                mainActivity.groupStatus = MainActivity.errorMessage(e, "Could not read the private group media outbox.");
                                mainActivity.loadThreadIfNeeded();
                                return;
                            }
                            if (queuedGroupMedia == null) {
                                mainActivity.groupStatus = "This local media row no longer has a matching private outbox item.";
                                mainActivity.loadThreadIfNeeded();
                            } else {
                                mainActivity.retryGroupMedia(queuedGroupMedia.messageId, true);
                            }
                        } else if (chatMessage.failed) {
                            // Scans from the end and removes only the last entry with the same
                            // messageId, then saves the list before resending, so the retried
                            // message replaces the failed copy in storage.
                            for (int position = groupMessages.size() - 1; position >= 0; position--) {
                                if (((ChatMessage3) groupMessages.get(position)).messageId == chatMessage.messageId) {
                                    groupMessages.remove(position);
                                    break;
                                }
                            }
                            mainActivity.groupStore.saveGroupMessages(mainActivity.activeGroup.id, groupMessages);
                            GroupSummary groupSummary = mainActivity.activeGroup;
                            int quoteId = 0;
                            String content = chatMessage.content;
                            if (chatMessage.quote != null) {
                                // The quote id defaults to 0 when the quote has no "id" field.
                                quoteId = chatMessage.quote.optInt("id", 0);
                            }
                            // The resend reuses the original client message id rather than
                            // creating a new one.
                            mainActivity.resendGroupMessage(groupSummary, content, quoteId, chatMessage.getClientMessageId());
                        }
                    }
                } else {
                    mainActivity.refetchEnhancement(chatMessage);
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                ChatMessage chatMessage = (ChatMessage) this.message;
                boolean flag = this.flag;
                if (flag) {
                    mainActivity.setStatusText("Voice remains safe locally until cancellation can be confirmed.");
                    return;
                }
                if (chatMessage != null) {
                    // Cancellation requires all of these: the type is "voice" in any letter case,
                    // upload_token is non-blank, dmThread is set and dmId is non-blank. Any other
                    // case, including a null message, falls through to removeQueuedMessage.
                    if ("voice".equalsIgnoreCase(chatMessage.messageType) && !chatMessage.metadata.optString("upload_token", "").trim().isEmpty() && mainActivity.dmThread != null && mainActivity.dmId != null && !mainActivity.dmId.trim().isEmpty()) {
                        mainActivity.cancelVoiceMessage(chatMessage, SignInState.fromSession(mainActivity.dmId, mainActivity.dmThread, mainActivity.settingsStore.getSessionId(), mainActivity.currentUserId));
                        return;
                    }
                }
                mainActivity.removeQueuedMessage(chatMessage);
                return;
            }
        }
    }

    public MessageActionListener2(MainActivity mainActivity, boolean flag, ChatMessage chatMessage) {
        this.action = 1;
        this.activity = mainActivity;
        this.flag = flag;
        this.message = chatMessage;
    }
}
