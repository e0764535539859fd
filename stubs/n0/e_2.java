package n0;

// Stands in for datatransport's LogSourceMetrics (renamed by the app build).
public final class e_2 {

    public static final int c = 0;

    public final String logSource;
    public final java.util.List dropped;

    public e_2(String logSource, java.util.List dropped) {
        this.logSource = logSource;
        this.dropped = dropped;
    }

}
