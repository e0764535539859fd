/*
 * Archives a conversation in two hops. Kind 4 makes the blocking archive call, then posts a kind 5
 * copy carrying any failure to the activity's main handler. Any kind other than 4 runs the UI
 * branch, which either shows the error or drops the thread from the local list and the open
 * conversation.
 */
package app.agent.ui;

import art.lazying.echomind.agent.AgentActivity;

import java.util.Iterator;

/**
 * Kind 4 archives a thread off the UI thread; the result comes back as kind 5 on the main handler,
 * which drops the thread or shows the error.
 */
public final class MessageTask implements Runnable {
    public final AgentActivity activity;
    public final String threadId;
    public final Exception error;
    public final int kind;

    public MessageTask(AgentActivity activity, String threadId, int kind) {
        this(activity, threadId, null, kind);
    }

    public MessageTask(AgentActivity activity, String threadId, Exception error, int kind) {
        this.activity = activity;
        this.threadId = threadId;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4: {
                // The exception is caught and carried forward, so the kind 5 step is posted
                // whether or not the call succeeded.
                Exception failure = null;
                try {
                    activity.apiClient.archiveConversation(threadId);
                } catch (Exception e) {
                    failure = e;
                }
                activity.mainHandler.post(new MessageTask(activity, threadId, failure, 5));
                return;
            }
            default: {
                // A destroyed activity gets no update, not even the busy flag.
                if (activity.destroyed) return;
                activity.setBusy(false);
                if (error != null) {
                    // On failure the list is left unchanged, and label 8 is passed to
                    // describeError.
                    activity.showMessage(activity.describeError(error, activity.strings.getLabel(8)));
                    return;
                }
                // Iterator.remove lets every entry with this id be dropped while the list is being
                // walked.
                for (Iterator<ThreadSummary> it = activity.chatOptions.iterator(); it.hasNext(); ) {
                    if (it.next().threadId.equals(threadId)) it.remove();
                }
                // If the archived thread was the open one, conversationId is cleared so nothing
                // still points at it.
                if (threadId.equals(activity.conversationId)) activity.conversationId = "";
                activity.refreshThreads(false);
            }
        }
    }
}
