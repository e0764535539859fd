/*
 * Holds one page of feed results: the items, a total count, the start and end pages, tags, and
 * whether more results exist. The lists are stored as given, not copied.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class FeedSnapshot {
    public final List items;
    public final int total;
    public final PostPage start;
    public final PostPage end;
    public final List tags;
    public final boolean hasMore;

    public FeedSnapshot(ArrayList items, int total, PostPage start, PostPage end, ArrayList tags, boolean hasMore) {
        this.items = items;
        // A negative total is clamped to 0; for example, -5 becomes 0.
        this.total = Math.max(0, total);
        this.start = start;
        this.end = end;
        this.tags = tags;
        this.hasMore = hasMore;
    }
}
