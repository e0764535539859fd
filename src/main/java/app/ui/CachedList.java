package app.ui;

import java.util.ArrayList;

/** A copy of a list kept together with its key. */
public final class CachedList {
    public final String key;
    public final ArrayList items;
    public boolean dirty;
    public CachedList(String key, ArrayList items) {
        // The list is copied, so later changes to the caller's list do not reach this one.
        this.key = key; this.items = new ArrayList<>(items);
    }
}
