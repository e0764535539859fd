/*
 * Applies one of two UI updates, chosen by the constructor that built the runnable. Phase 0
 * reports the status of queued group media, and phase 1 applies a CachedBatch page to the
 * activity's post list. extra holds the outbox key string in phase 0 and the batch in phase 1, and
 * run casts it to match. Each phase first checks its key against the current session or channel,
 * so a late result changes nothing it shouldn't.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class SyncStatusRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * Set to 0 by the first constructor and 1 by the second; run sends every value other than 0 to
     * the batch branch.
     */
    public final int phase;
    public final String key;
    public final int count;
    public final boolean fromCache;
    public final boolean hasPending;
    public final Object extra;
    public final int pending;

    public SyncStatusRunnable(MainActivity mainActivity, String key, int count, boolean fromCache,
                       boolean hasPending, int pending, String outboxKey) {
        super();
        this.phase = 0;
        this.activity = mainActivity;
        this.key = key;
        this.count = count;
        this.fromCache = fromCache;
        this.hasPending = hasPending;
        this.pending = pending;
        this.extra = outboxKey;
    }

    public SyncStatusRunnable(MainActivity activity, int count, String key, boolean fromCache, boolean hasPending, CachedBatch batch, int pending) {
        this.phase = 1;
        this.activity = activity;
        this.count = count;
        this.key = key;
        this.fromCache = fromCache;
        this.hasPending = hasPending;
        this.extra = batch;
        this.pending = pending;
    }

    @Override
    public void run() {
        switch (this.phase) {
            case 0: {
                this.activity.isCancelled = false;

                // A result for a session that is no longer current is dropped, but only after
                // isCancelled has been cleared.
                if (!this.key.equals(this.activity.settingsStore.getSessionId())) {
                    return;
                }
                this.activity.reloadGroupMedia();
                // The wording follows count: 1 gives "1 queued group media item synced." and 3
                // gives "3 queued group media items synced.".
                if (this.count > 0) {
                    this.activity.showStatusMessage(this.count + " queued group media item" + (this.count == 1 ? "" : "s") + " synced.");
                    return;
                } else {
                    // With nothing synced, the pending message needs fromCache, hasPending and
                    // pending > 0 all to hold; otherwise the outbox message needs fromCache, a
                    // non-empty outbox key and pending > 0, so fromCache true, hasPending false, a
                    // key and pending 2 show the outbox message.
                    if (!fromCache || !hasPending || pending <= 0) {
                        if (!fromCache || ((String) this.extra).isEmpty() || pending <= 0) {
                            return;
                        }

                        this.activity.showStatusMessage("Group media remains in the private outbox.");
                        return;
                    }
                }
                // For example, pending 1 gives "1 group media item is ..." and pending 4 gives "4
                // group media items are ...".
                this.activity.showStatusMessage(this.pending + " group media item" + (this.pending == 1 ? " is" : "s are") + " safe locally and waiting to sync.");
            }
            break;
            default: {

                int start = ((CachedBatch) this.extra).pageSize;
                int nextOffset = ((CachedBatch) this.extra).pageIndex;
                ArrayList items = ((CachedBatch) this.extra).items;

                LinkedHashMap posts = this.activity.postsById;
                // Only apply the page if it still belongs to the current request and channel.
                if ((this.count != this.activity.epoch) || ((!this.key.equals(this.activity.currentChannel)) || (this.activity.screenMode != 1))) {
                    // A stale epoch leaves busy alone for the newer request, while a matching
                    // epoch for another channel or screen still clears busy.
                    if (this.count != this.activity.epoch) {
                        return;
                    }

                    this.activity.busy = false;
                    this.activity.updateRefreshState();
                    return;
                }

                this.activity.busy = false;
                this.activity.updateRefreshState();
                // A cached page with no pending work and posts already shown is merged into them
                // and reports 0 added.
                if ((this.fromCache) && ((!this.hasPending) && (!posts.isEmpty()))) {
                    this.activity.mergeCachedPage(nextOffset, items);
                    this.activity.onPageLoaded(start, items.size(), 0);
                    this.activity.renderPosts();
                    return;
                }

                // Any other cached page replaces the list: dirty entries are cleared and posts
                // re-rendered before postsById, commentPanels and cacheB are emptied.
                if (this.fromCache) {
                    this.activity.dirtyEntries.clear();
                    this.activity.renderPosts();
                    posts.clear();
                    this.activity.commentPanels.clear();
                    this.activity.cacheB.clear();
                }

                this.activity.friendsOffset = nextOffset;
                int added = this.activity.addPosts(items);
                // maxTokens only grows; for example, a current 40 with start 20 and maxRetries 30
                // gives max(40, 50) = 50.
                this.activity.maxTokens = Math.max(this.activity.maxTokens, start + ((CachedBatch) this.extra).maxRetries);

                // The pending indicator is shown only for a result that is not cached and has
                // pending above 0.
                this.activity.setPendingVisible((!this.fromCache) && (this.pending > 0));
                this.activity.onPageLoaded(start, items.size(), added);
            }
            break;
        }
    }
}
