/*
 * Reports a failed conversation load on the activity, using mode 0 for the first load and any
 * other mode for an older page. It acts only if the activity is alive and the request's generation
 * and conversation still match, so a late failure from an earlier request changes nothing. Both
 * paths mark the load as failed, refresh the loading state and show a long toast whose text comes
 * from describeError with a fallback label.
 */
package app.agent.ui;

import android.widget.Toast;

import art.lazying.echomind.agent.AgentActivity;

public final class ErrorToastTask implements Runnable {
    public final String key;
    public final Exception error;
    public final AgentActivity activity;
    public final int requestId;
    public final int mode;

    public ErrorToastTask(AgentActivity activity, int requestId, String key, Exception exception, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.key = key;
        this.error = exception;
    }

    @Override
    public final void run() {
        switch (mode) {
            default: {
                if (activity.destroyed) {
                    return;
                }
                if (requestId != activity.sendGeneration) {
                    return;
                }
                // If the conversation was switched since the request started, the report is
                // skipped.
                if (!key.equals(activity.conversationId)) {
                    return;
                }
                // Only the older-page flag is cleared, and failedOnInitialLoad stays false so the
                // failure counts against paging.
                activity.loadingOlder = false;
                activity.loadFailed = true;
                activity.failedOnInitialLoad = false;
                activity.updateLoadingState();
                String fallback = activity.strings.getLabel(31);
                Toast.makeText(activity, activity.describeError(error, fallback), Toast.LENGTH_LONG).show();
                break;
            }
            case 0: {
                if (activity.destroyed) {
                    return;
                }
                if (requestId != activity.sendGeneration) {
                    return;
                }
                if (!key.equals(activity.conversationId)) {
                    return;
                }
                activity.loadingInitial = false;
                activity.loadFailed = true;
                activity.failedOnInitialLoad = true;
                // A failed first load also stops the refresh indicator, and shows the empty state
                // when no messages are held.
                activity.setRefreshing(false);
                activity.updateLoadingState();
                if (activity.chatMessages.isEmpty()) {
                    activity.showEmptyState();
                }
                String fallback = activity.strings.getLabel(31);
                Toast.makeText(activity, activity.describeError(error, fallback), Toast.LENGTH_LONG).show();
            }
        }
    }
}
