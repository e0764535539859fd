/*
 * Applies the result of a post sync to MainActivity. It ends the refresh-in-flight flag, adds the
 * synced posts if the session has not changed, and shows a one-line summary of queued or failed
 * posts in the footer, or in the title when there is no footer.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class SyncStatusUpdate implements Runnable {

    public final MainActivity activity;
    public final String userId;
    public final ArrayList items;
    public final String ownerKey;
    public final int queuedCount;
    public final int failedCount;
    public final boolean offline;

    public SyncStatusUpdate(MainActivity activity, String userId, ArrayList items, String ownerKey, int queuedCount, int failedCount, boolean offline) {
        this.activity = activity;
        this.userId = userId;
        this.items = items;
        this.ownerKey = ownerKey;
        this.queuedCount = queuedCount;
        this.failedCount = failedCount;
        this.offline = offline;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        String sessionOwner = this.userId;
        ArrayList synced = this.items;
        String ownerKey = this.ownerKey;
        int queuedCount = this.queuedCount;
        int failedCount = this.failedCount;
        boolean offline = this.offline;
        // Cleared before the session check, so a refresh that finished for a previous session
        // still ends the in-flight state.
        mainActivity.chatsRefreshInFlight = false;
        // Results for a session that is no longer current are dropped without touching the post
        // list.
        if (!sessionOwner.equals(mainActivity.settingsStore.getSessionId())) {
            return;
        }
        Iterator iterator = synced.iterator();
        while (iterator.hasNext()) {
            mainActivity.addPost((Post)iterator.next());
        }
        EchoMindRepository2 repository = mainActivity.chatSyncHelper;
        int remaining;
        synchronized (EchoMindRepository2.postOutboxLock) {
            remaining = repository.readQueue(ownerKey).size();
        }
        // A summary appears only when screenMode is 1 and at least one post was queued or failed;
        // a sync with nothing to report stays silent.
        if (mainActivity.screenMode != 1 || queuedCount <= 0 && failedCount <= 0) {
            return;
        }
        String status;
        // Queued takes priority over failed when both are positive. Example: a count of 1 gives "1
        // queued post synced." and 3 gives "3 queued posts synced."
        if (queuedCount > 0) {
            StringBuilder s2 = new StringBuilder();
            s2.append(queuedCount);
            s2.append(" queued post");
            s2.append(queuedCount == 1 ? "" : "s");
            s2.append(" synced.");
            status = s2.toString();
        } else if (failedCount <= 0) {
            StringBuilder s2 = new StringBuilder();
            String verb;
            String dest;
            if (offline && remaining > 0) {
                s2.append(remaining);
                s2.append(" post");
                verb = remaining == 1 ? " is" : "s are";
                dest = " safe offline and waiting to sync.";
            } else {
                s2.append(remaining);
                s2.append(" saved post");
                verb = remaining == 1 ? " is" : "s are";
                dest = " waiting to sync.";
            }
            s2.append(verb);
            s2.append(dest);
            status = s2.toString();
        } else {
            // Example: 2 failures give "2 saved posts need attention; local copies were kept."
            StringBuilder s2 = new StringBuilder();
            s2.append(failedCount);
            s2.append(" saved post");
            s2.append(failedCount == 1 ? " needs" : "s need");
            s2.append(" attention; local copies were kept.");
            status = s2.toString();
        }
        // The footer, set through setStatusText2, is preferred. The title text is used only when
        // the footer view is null, and when both are null nothing is shown.
        if (mainActivity.footerText != null) mainActivity.setStatusText2(status);
        else if (mainActivity.titleText != null) mainActivity.titleText.setText(status);
    }
}
