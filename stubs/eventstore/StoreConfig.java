package eventstore;

// Stands in for datatransport's EventStoreConfig (renamed by the app build): most DB bytes (a),
// events read per batch, event age kept (d) and most payload bytes kept inline per row (e).
public final class StoreConfig {

    public static final StoreConfig f = new StoreConfig(10L * 1024 * 1024, 200, 7L * 24 * 60 * 60 * 1000, 80 * 1024);

    public final long a;
    public final int batchSize;
    public final long d;
    public final int e;

    public StoreConfig(long a, int batchSize, long d, int e) {
        this.a = a;
        this.batchSize = batchSize;
        this.d = d;
        this.e = e;
    }

}
