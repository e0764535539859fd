/*
 * Does store and API work, then posts a result task to the activity's mainHandler. Mode 0 can
 * drain the store's queue through apiClient, then reads the queue back and fetches audio sends for
 * the chat type. It posts a RefreshTask with what it got and a failure flag. Mode 1 fetches the
 * conversation and posts ShowCommentsTask, or ErrorToastTask on any exception. generation is
 * passed to each posted task unchanged.
 */
package app.agent.ui;

import android.os.Handler;

import art.lazying.echomind.agent.AgentActivity;

import app.ui.ShowCommentsTask;

import java.util.ArrayList;
import java.util.List;

public final class BackgroundTask implements Runnable {
    /**
     * Fixed by the constructor used: 1 for the (activity, String, int, boolean) form, 0 for the
     * (activity, boolean, String, int) form.
     */
    public final int action;
    public final AgentActivity activity;
    public final String chatType;
    public final int generation;
    public final boolean notificationsEnabled;

    public BackgroundTask(AgentActivity agentActivity, String str, int i, boolean z) {
        this.action = 1;
        this.activity = agentActivity;
        this.chatType = str;
        this.generation = i;
        this.notificationsEnabled = z;
    }

    public BackgroundTask(AgentActivity agentActivity, boolean z, String str, int i) {
        this.action = 0;
        this.activity = agentActivity;
        this.notificationsEnabled = z;
        this.chatType = str;
        this.generation = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0: {
                AgentActivity activity = this.activity;
                // stored and sends stay null for any step that is skipped or not reached, and
                // RefreshTask receives them that way.
                List sends = null;
                ArrayList stored = null;
                boolean failed;
                try {
                    // processQueue and getAudioSends run only when notificationsEnabled is true;
                    // getAudioSends also needs a non-empty chatType.
                    if (this.notificationsEnabled) {
                        activity.store.processQueue(activity.apiClient);
                    }
                    stored = activity.store.readQueue();
                    if (this.notificationsEnabled && !this.chatType.isEmpty()) {
                        sends = activity.apiClient.getAudioSends(this.chatType, null);
                    }
                    failed = false;
                } catch (Exception unused) {
                    // Even after an exception a RefreshTask is still posted, with failed set and
                    // whatever was read before the failure, e.g. the queue when only getAudioSends
                    // threw.
                    failed = true;
                }
                activity.mainHandler.post(new RefreshTask(activity, this.generation, this.chatType, stored, sends, failed, this.notificationsEnabled));
                return;
            }
            default: {
                String chatType = this.chatType;
                int generation = this.generation;
                boolean notificationsEnabled = this.notificationsEnabled;
                AgentActivity activity = this.activity;
                Handler handler = activity.mainHandler;
                try {
                    // An empty string goes as the second argument, and the premium flag comes from
                    // the activity's sessionState.
                    ListResult listResult = activity.apiClient.getConversation(chatType, "", activity.sessionState.premium);
                    handler.post(new ShowCommentsTask(activity, generation, chatType, listResult, notificationsEnabled));
                } catch (Exception e) {
                    // The error goes to the main handler with the same generation and chat type,
                    // and with mode 0 for ErrorToastTask.
                    handler.post(new ErrorToastTask(activity, generation, chatType, e, 0));
                }
                return;
            }
        }
    }
}
