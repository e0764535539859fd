package n0;

// Stands in for datatransport's TimeWindow (renamed by the app build).
public final class g_2 {

    public final long startMs;
    public final long endMs;

    public g_2(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

}
