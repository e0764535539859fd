package app.ui;

/**
 * Holds a Comment with its index and a count. Neither number is range-checked.
 */
public final class IndexedValue {
    public final int index;
    public final Comment value;
    public final int count;

    public IndexedValue(int index, Comment value, int count) {
        this.index = index;
        this.value = value;
        this.count = count;
    }
}
