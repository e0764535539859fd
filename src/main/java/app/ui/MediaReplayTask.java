/*
 * Background runnable with two jobs, chosen by the constructor used. Mode 0 replays a group's
 * queued media messages from MainActivity's outbox. It copies the queue under the shared lock,
 * sends the items one by one and marks each failure as retryable or rejected. It then counts what
 * remains and posts a SyncStatusRunnable to the UI thread. Mode 1 starts a brief for an OnlyIdeas
 * discussion item and posts either the result or the error back to the UI thread. In mode 1 the
 * syncMode field carries the collection type.
 */
package app.ui;

import android.app.Activity;
import android.util.Log;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;

import java.util.ArrayList;
import java.util.List;

public final class MediaReplayTask
        implements Runnable {
    public final int mode;

    public final Activity activity;

    public final String groupId;

    public final String senderId;

    public final int syncMode;

    public final String messageId;

    public final boolean notifyUi;

    public MediaReplayTask(MainActivity activity, String groupId, String senderId, int syncMode, String messageId, boolean notifyUi) {
        mode = 0;
        this.activity = activity;
        this.groupId = groupId;
        this.senderId = senderId;
        this.syncMode = syncMode;
        this.messageId = messageId;
        this.notifyUi = notifyUi;
    }

    public MediaReplayTask(OnlyIdeasDiscussionActivity activity, String groupId, String senderId, String messageId, int collectionType, boolean notify) {
        mode = 1;
        this.activity = activity;
        this.groupId = groupId;
        this.senderId = senderId;
        this.messageId = messageId;
        this.syncMode = collectionType;
        this.notifyUi = notify;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.activity;
                String groupId = this.groupId;
                String sourceAgentId = this.senderId;
                int syncMode = this.syncMode;
                String messageId = this.messageId;
                boolean notifyUi = this.notifyUi;

                int sent = 0;
                boolean failed = false;
                try {
                    EchoMindRepository2 echoMindRepository2 = activity.feedList;
                    List<QueuedGroupMedia> snapshot;
                    synchronized (EchoMindRepository2.groupMediaLock) {
                        // The queue is copied under groupMediaLock, so sending runs without
                        // holding the lock while other code may change the queue.
                        snapshot = new ArrayList<>(echoMindRepository2.readQueue(groupId));
                    }
                    for (QueuedGroupMedia item : snapshot) {
                        // Stop replaying once the signed-in session has changed.
                        if (!sourceAgentId.equals(activity.settingsStore.getSessionId())) {
                            break;
                        }
                        // Each visited item is refreshed in the activity's failed outbox before
                        // any filtering, flagged by whether it already carries an error.
                        activity.addFailedOutbox(item, syncMode, !item.lastError.isEmpty());
                        // A non-empty messageId targets one item. Other items are skipped, and the
                        // target's error is cleared so it is retried even if it was rejected.
                        if (!messageId.isEmpty() && !messageId.equals(item.messageId)) {
                            continue;
                        }
                        if (!messageId.isEmpty()) {
                            QueuedGroupMedia retryItem = activity.feedList.clearGroupMediaError(groupId, item.messageId);
                            if (retryItem != null) {
                                activity.addFailedOutbox(retryItem, syncMode, false);
                                item = retryItem;
                            }
                        } else if (item.lastError.startsWith("Rejected: ")) {
                            continue;
                        }
                        try {
                            activity.sendQueuedMessage(item, groupId, sourceAgentId, syncMode);
                            sent++;
                        } catch (Exception error) {
                            String errorMessage = MainActivity.errorMessage(error, "Group media sync failed.");
                            int statusCode;
                            // Auth, timeout, rate-limit and server errors stay retryable; other HTTP errors are rejected.
                            boolean retry = !(error instanceof HttpErrorException
                                    && (statusCode = ((HttpErrorException) error).code) != 401
                                    && statusCode != 408
                                    && statusCode != 425
                                    && statusCode != 429
                                    && statusCode < 500);
                            echoMindRepository2 = activity.feedList;
                            String messageId2 = item.messageId;
                            // Example: a 404 is stored as "Rejected: " plus the message and is
                            // skipped by later full replays. A 503 or a non-HTTP exception keeps
                            // the plain message and stops this pass.
                            QueuedGroupMedia failedItem = echoMindRepository2.updateGroupMediaQueued(groupId, messageId2, retry ? errorMessage : "Rejected: " + errorMessage);
                            if (failedItem != null && sourceAgentId.equals(activity.settingsStore.getSessionId())) {
                                activity.addFailedOutbox(failedItem, syncMode, true);
                            }
                            // A retryable failure stops the loop and leaves later items unsent. A
                            // rejected item lets the loop go on to the next one.
                            if (retry) {
                                failed = true;
                                break;
                            }
                        }
                        // When a single message is targeted, the loop ends after that item is
                        // handled.
                        if (!messageId.isEmpty()) {
                            break;
                        }
                    }
                } catch (Exception error) {
                    failed = true;
                    Log.w("EchoMindNative", "Group media outbox replay failed", error);
                }
                // The count is read after the replay and stays 0 if reading the queue fails.
                int pendingMedia = 0;
                try {
                    EchoMindRepository2 echoMindRepository2 = activity.feedList;
                    synchronized (EchoMindRepository2.groupMediaLock) {
                        pendingMedia = echoMindRepository2.readQueue(groupId).size();
                    }
                } catch (Exception error) {
                    Log.w("EchoMindNative", "Group media outbox count failed", error);
                }
                // The result is always reported, even when the loop broke early or threw.
                activity.runOnUiThread(new SyncStatusRunnable(activity, sourceAgentId, sent, notifyUi, failed, pendingMedia, messageId));
                break;
            }
            default: {
                OnlyIdeasDiscussionActivity activity = (OnlyIdeasDiscussionActivity) this.activity;
                String groupId = this.groupId;
                String sourceAgentId = this.senderId;
                String localId = this.messageId;
                int collectionType = this.syncMode;
                boolean notify = this.notifyUi;
                try {
                    // startBrief runs on this background thread. Mode 1 then posts exactly one of
                    // UiTask2 or AnalysisFailureTask to the UI thread.
                    BriefParser brief = activity.discussionStore.startBrief(groupId, sourceAgentId, localId);
                    activity.runOnUiThread(new UiTask2(activity, brief, collectionType, notify, 2));
                } catch (Exception error) {
                    activity.runOnUiThread(new AnalysisFailureTask(activity, error, collectionType, 1));
                }
                break;
            }
        }
    }
}
