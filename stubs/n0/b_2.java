package n0;

// Stands in for datatransport's GlobalMetrics (renamed by the app build).
public final class b_2 {

    public final n0.f_2 storageMetrics;

    public b_2(n0.f_2 storageMetrics) {
        this.storageMetrics = storageMetrics;
    }

}
