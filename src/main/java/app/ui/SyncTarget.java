package app.ui;

/**
 * Plain holder. Fields are stored exactly as given, including nulls.
 */
public final class SyncTarget {
    public final PurchaseManager owner;
    public final String name;
    public final int count;
    public final billing.PurchaseHistory payload;
    public SyncTarget(PurchaseManager owner, String name, int count, billing.PurchaseHistory payload) {
        this.owner = owner;
        this.name = name;
        this.count = count;
        this.payload = payload;
    }
}
