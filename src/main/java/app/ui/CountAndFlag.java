/*
 * Immutable pair of an int count and a boolean flag; the two constructors differ only in argument
 * order.
 */
package app.ui;

public final class CountAndFlag {
    public final int count;
    public final boolean active;

    public CountAndFlag(int count, boolean active) {
        this.count = count;
        this.active = active;
    }

    public CountAndFlag(boolean active, int count) {
        this.active = active;
        this.count = count;
    }
}
