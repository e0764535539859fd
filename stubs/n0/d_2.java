package n0;

// Stands in for datatransport's LogEventDropped (renamed by the app build).
public final class d_2 {

    public final long count;
    public final logging.DropReason reason;

    public d_2(long count, logging.DropReason reason) {
        this.count = count;
        this.reason = reason;
    }

}
