package app.ui;

import java.util.ArrayList;

/**
 * The cached notifications of the signed-in account: the rows, the cursor and has-more flag of the
 * next older page, and when they were saved (0 when never).
 */
public final class NotificationState {
    public final ArrayList items;
    public final int badgeCount;
    public final boolean badgesOn;
    public final long timestamp;

    public NotificationState(ArrayList items, int nextCursor, boolean hasMore, long savedAt) {
        this.items = items;
        this.badgeCount = nextCursor;
        this.badgesOn = hasMore;
        this.timestamp = savedAt;
    }

    /** Saved within the last two minutes. */
    public boolean isFresh() {
        return timestamp > 0L && System.currentTimeMillis() - timestamp < 120000L;
    }
}
