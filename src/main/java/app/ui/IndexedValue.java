package app.ui;

/**
 * Holds a PostPage with its index and a count. Neither number is range-checked.
 */
public final class IndexedValue {
    public final int index;
    public final PostPage value;
    public final int count;

    public IndexedValue(int index, PostPage value, int count) {
        this.index = index;
        this.value = value;
        this.count = count;
    }
}
