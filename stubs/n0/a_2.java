package n0;

// Stands in for datatransport's ClientMetrics, with the sources' drop counts (renamed by the app build).
public final class a_2 {

    public static final int e = 0;

    public final n0.g_2 window;
    public final java.util.List logSourceMetrics;
    public final n0.b_2 globalMetrics;
    public final String appNamespace;

    public a_2(n0.g_2 window, java.util.List logSourceMetrics, n0.b_2 globalMetrics, String appNamespace) {
        this.window = window;
        this.logSourceMetrics = logSourceMetrics;
        this.globalMetrics = globalMetrics;
        this.appNamespace = appNamespace;
    }

}
