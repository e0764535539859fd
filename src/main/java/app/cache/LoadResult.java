package app.cache;

/** A value read from the local cache with the time it was saved (0 when nothing was saved). */
public final class LoadResult {
    public final Object value;
    public final long savedAt;

    public LoadResult(Object value, long savedAt) {
        this.value = value;
        this.savedAt = savedAt;
    }
}
