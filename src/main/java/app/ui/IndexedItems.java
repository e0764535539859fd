/*
 * Immutable holder for an index, a list of items and a limit; the two constructors differ only in
 * argument order, so callers may pass the int or the list first.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class IndexedItems {
    public final int index;
    public final List items;
    public final int limit;

    public IndexedItems(int index, ArrayList items, int limit) {
        this.index = index;
        this.items = items;
        this.limit = limit;
    }

    public IndexedItems(ArrayList items, int index, int limit) {
        this.items = items;
        this.index = index;
        this.limit = limit;
    }
}
