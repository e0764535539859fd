/*
 * Applies the result of a queued comment sync on the UI side and reports it in the title. It
 * clears commentReplayRunning, drops the result if the session has changed, and refreshes each
 * affected post. It then writes one summary line, but only when the activity is on screen mode 1.
 */
package app.ui;

import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class SyncStatusRunnable2 implements Runnable {
    public final MainActivity activity;
    public final String currentUserId;
    /**
     * Raw list of IndexedValue entries, each giving a post index and its new comment count.
     */
    public final ArrayList queuedItems;
    public final String queueKey;
    public final int syncedCount;
    public final int rejectedCount;
    public final boolean showPending;
    public final boolean showOfflineNotice;

    public SyncStatusRunnable2(
            MainActivity activity,
            String currentUserId,
            ArrayList queuedItems,
            String queueKey,
            int syncedCount,
            int rejectedCount,
            boolean showPending,
            boolean showOfflineNotice
    ) {
        this.activity = activity;
        this.currentUserId = currentUserId;
        this.queuedItems = queuedItems;
        this.queueKey = queueKey;
        this.syncedCount = syncedCount;
        this.rejectedCount = rejectedCount;
        this.showPending = showPending;
        this.showOfflineNotice = showOfflineNotice;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String currentUserId = this.currentUserId;
        ArrayList queuedItems = this.queuedItems;
        String queueKey = this.queueKey;
        int syncedCount = this.syncedCount;
        int rejectedCount = this.rejectedCount;
        boolean showPending = this.showPending;
        boolean showOfflineNotice = this.showOfflineNotice;
        // Cleared before the session check, so the flag is released even when the rest of the
        // result is discarded.
        activity.commentReplayRunning = false;
        // Ignore results that belong to a previous session.
        if (!currentUserId.equals(activity.settingsStore.getSessionId())) {
            return;
        }
        int index = 0;
        int length = queuedItems.size();
        while (index < length) {
            Object item = queuedItems.get(index);
            index++;
            IndexedValue update = (IndexedValue) item;
            // Each update refreshes the post's comment count and then calls handleMessageTap with
            // the same index.
            activity.updatePostComments(update.index, update.count);
            activity.handleMessageTap(update.index);
        }
        // The pending count is read after the updates are applied and feeds the offline notice.
        int pendingCount = activity.avatarLoader.countQueued(queueKey);
        // Everything below only touches titleText, so other screen modes or a missing title skip
        // the summary.
        if (activity.screenMode != 1 || activity.titleText == null) {
            return;
        }
        // Synced wins over rejected, which wins over the offline notice. For example, 1 synced
        // gives "1 queued comment synced.", 3 rejected gives "3 queued comments were rejected and
        // removed.", and 2 pending gives "2 comments are safe offline and waiting to sync.".
        if (syncedCount > 0 || rejectedCount > 0 || (showPending && pendingCount > 0)) {
            if (syncedCount > 0) {
                TextView titleText = activity.titleText;
                StringBuilder appendedText = new StringBuilder().append(syncedCount)
                        .append(" queued comment").append(syncedCount == 1 ? "" : "s");
                titleText.setText(appendedText.append(" synced.").toString());
            } else if (rejectedCount > 0) {
                TextView titleText = activity.titleText;
                StringBuilder appendedText = new StringBuilder().append(rejectedCount)
                        .append(" queued comment");
                appendedText.append(rejectedCount == 1 ? " was" : "s were");
                titleText.setText(appendedText.append(" rejected and removed.").toString());
            } else if (showOfflineNotice && pendingCount > 0) {
                TextView titleText = activity.titleText;
                StringBuilder appendedText2 = new StringBuilder().append(pendingCount)
                        .append(" comment").append(pendingCount == 1 ? " is" : "s are");
                titleText.setText(appendedText2.append(" safe offline and waiting to sync.").toString());
            }
        }
    }
}
