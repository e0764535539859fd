/*
 * An immutable snapshot of one page of cached items with its paging and retry settings; isFresh
 * judges freshness from the stored timestamp.
 */
package app.ui;

import java.util.ArrayList;

public final class CachedBatch {
    public final ArrayList items;
    public final int pageIndex;
    public final int pageSize;
    public final int maxRetries;
    public final long cachedAtMillis;
    public final boolean cacheEnabled;

    /**
     * Fresh only when caching is on, a timestamp above zero was recorded, and at most 120000 ms
     * have passed; a batch cached at 1000 is stale once the clock passes 121000.
     */
    public final boolean isFresh() {
        return cacheEnabled
                && cachedAtMillis > 0L
                && System.currentTimeMillis() - cachedAtMillis <= Math.max(0L,  120_000L);
    }

    public CachedBatch(ArrayList items, int pageIndex, int pageSize, int maxRetries, long cachedAtMillis, boolean cacheEnabled) {
        this.items = items;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        // Negative retry counts and timestamps are clamped to zero, so a negative timestamp makes
        // isFresh false.
        this.maxRetries = Math.max(0, maxRetries);
        this.cachedAtMillis = Math.max(0L, cachedAtMillis);
        this.cacheEnabled = cacheEnabled;
    }
}
