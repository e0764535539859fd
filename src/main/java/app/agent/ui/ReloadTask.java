package app.agent.ui;

import androidx.activity.result.d_2;

import app.ui.BackgroundTask2;

import art.lazying.echomind.agent.AgentActivity;

import java.util.ArrayList;

/**
 * Kind 6 reloads the thread list and the open thread off the UI thread and hands both to
 * BackgroundTask2 1. Without an open thread, kind 7 ends the reload on the UI thread and reloads
 * the list.
 */
public final class ReloadTask implements Runnable {
    public final AgentActivity activity;
    public final int kind;

    public ReloadTask(AgentActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                String threadId = activity.conversationId;
                if (threadId.isEmpty()) {
                    activity.mainHandler.post(new ReloadTask(activity, 7));
                    return;
                }
                try {
                    d_2 threads = activity.apiClient.getConversations();
                    ListResult page = activity.apiClient.getConversation(threadId, "", ((Entitlements) threads.target).premium);
                    activity.mainHandler.post(new BackgroundTask2(activity, threads, threadId, new ArrayList(), page, false, 1));
                } catch (Exception e) {
                    activity.mainHandler.post(new AgentErrorTask(activity, e, 6));
                }
                return;
            }
            default:
                if (activity.destroyed) return;
                activity.setBusy(false);
                activity.refreshThreads(false);
        }
    }
}
