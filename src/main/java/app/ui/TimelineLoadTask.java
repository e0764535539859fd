/*
 * Fetches one page of a feed's timeline off the UI thread and reports the outcome on the UI
 * thread. A fetched batch goes to SyncStatusRunnable along with the tab, feed, cache and append
 * flags and offset. Any exception is logged with the feed and offset and becomes a
 * MainTaskRunnable for the same tab and feed.
 */
package app.ui;

import android.util.Log;

import art.lazying.echomind.MainActivity;

public final class TimelineLoadTask implements Runnable {
    public final MainActivity activity;
    public final String feed;
    public final int offset;
    public final int tabId;
    public final boolean fromCache;
    public final boolean append;

    public TimelineLoadTask(MainActivity activity, String feed, int offset, int tabId, boolean fromCache, boolean append) {
        this.activity = activity;
        this.feed = feed;
        this.offset = offset;
        this.tabId = tabId;
        this.fromCache = fromCache;
        this.append = append;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String feed = this.feed;
        int offset = this.offset;
        int tabId = this.tabId;
        // fromCache and append are not read here; they are only passed through to the UI-thread
        // result.
        boolean fromCache = this.fromCache;
        boolean append = this.append;
        try {
            CachedBatch batch = activity.postRepository.fetchTimeline(offset, feed);
            activity.runOnUiThread(new SyncStatusRunnable(activity, tabId, feed, fromCache, append, batch, offset));
        } catch (Exception error) {
            Log.w("EchoMindNative", "Timeline load failed for feed=" + feed + " offset=" + offset, error);
            activity.runOnUiThread(new MainTaskRunnable(activity, tabId, feed, 2));
        }
    }
}
