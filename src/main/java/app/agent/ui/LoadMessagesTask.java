/*
 * Loads an older page of a conversation in two steps. Mode 0 runs off the main thread, fetches the
 * page from the API client and posts to the main handler either a mode 1 task or an ErrorToastTask
 * with mode 1. Mode 1 runs on the main thread and drops the result if the activity is gone or the
 * generation or conversation changed. Otherwise it puts the new messages before the current ones,
 * renders them and restores scrolling. Both modes carry the same key, request id, page and total
 * through.
 */
package app.agent.ui;

import android.os.Handler;

import art.lazying.echomind.agent.AgentActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class LoadMessagesTask implements Runnable {
    public final String key;
    public final int page;
    public final AgentActivity activity;
    public final int requestId;
    public final int total;

    // the query string in mode 0, the loaded ListResult in mode 1
    public final Object payload;
    public final int mode;

    public LoadMessagesTask(AgentActivity agentActivity, String key, String query, int requestId, int page, int total) {
        this.mode = 0;
        this.activity = agentActivity;
        this.requestId = requestId;
        this.key = key;
        this.payload = query;
        this.page = page;
        this.total = total;
    }

    public LoadMessagesTask(AgentActivity agentActivity, int requestId, String key, ListResult listResult, int page, int total) {
        this.mode = 1;
        this.activity = agentActivity;
        this.requestId = requestId;
        this.key = key;
        this.payload = listResult;
        this.page = page;
        this.total = total;
    }

    @Override
    public final void run() {
        switch (mode) {
            default: {
                break;
            }
            case 1: {
                ListResult listResult = (ListResult) payload;
                ArrayList messages = activity.chatMessages;
                if (activity.destroyed) {
                    return;
                }
                if (requestId != activity.sendGeneration) {
                    return;
                }
                if (!key.equals(activity.conversationId)) {
                    return;
                }
                activity.loadingOlder = false;
                activity.historySource = listResult.source;
                List list = listResult.items;
                // A missing or empty page changes no messages, but still clears the loading flag
                // and renders again.
                if (list != null && !list.isEmpty()) {
                    // Messages are matched by their text field. Current messages with empty text
                    // are not recorded, so they never cause a loaded message to be skipped.
                    HashSet seenIds = new HashSet();
                    for (ChatMessage chatMessage : (List<ChatMessage>) messages) {
                        if (chatMessage == null) continue;
                        String id = chatMessage.text;
                        if (id.isEmpty()) continue;
                        seenIds.add(id);
                    }
                    // Loaded messages go first, then the current ones. For example, current [C, D]
                    // and loaded [A, C] give [A, C, D].
                    ArrayList merged = new ArrayList();
                    for (ChatMessage message : (List<ChatMessage>) list) {
                        if (message == null || seenIds.contains(message.text)) continue;
                        merged.add(message);
                    }
                    merged.addAll(messages);
                    // The shared list is refilled in place, so every holder of chatMessages sees
                    // the merged order.
                    messages.clear();
                    messages.addAll(merged);
                }
                // While the activity is paused the list is still merged but not drawn.
                if (!activity.paused) {
                    activity.renderMessages(messages, false);
                }
                activity.updateLoadingState();
                // Posted to the scroll view so it runs after the work already queued there, with
                // page and total handed to ScrollRunnable.
                activity.scrollView.post(new ScrollRunnable(activity, page, total));
                break;
            }
            case 0: {
                String query = (String) payload;
                Handler handler = activity.mainHandler;
                try {
                    // This is a network call, so it stays on this background path. The session's
                    // premium flag is passed along.
                    ListResult listResult = activity.apiClient.getConversation(this.key, query, activity.sessionState.premium);
                    handler.post(new LoadMessagesTask(activity, requestId, key, listResult, page, total));
                }
                catch (Exception exception) {
                    handler.post(new ErrorToastTask(activity, requestId, key, exception, 1));
                }
            }
        }
    }
}
