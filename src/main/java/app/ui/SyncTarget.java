/*
 * Immutable holder binding a PurchaseFlow to a name, a count and a payload object.
 */
package app.ui;

public final class SyncTarget {
    public final PurchaseFlow owner;
    public final String name;
    public final int count;
    public final g0.m_2 payload;
    public SyncTarget(PurchaseFlow owner, String name, int count, g0.m_2 payload) {
        this.owner = owner;
        this.name = name;
        this.count = count;
        this.payload = payload;
    }
}
