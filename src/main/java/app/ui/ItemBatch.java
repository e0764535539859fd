/*
 * Bundle of a label, an item list, an enabled flag and a limit. The two constructors differ in
 * argument order and in normalisation: one only replaces a null label with an empty string, the
 * other normalises the label as a friend-list kind and clamps limit to at least zero.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class ItemBatch {
    public final String label;
    public final List<?> items;
    public final boolean enabled;
    public final int limit;

    public ItemBatch(String label, ArrayList<?> items, boolean enabled, int limit) {
        this.label = label == null ? "" : label;
        this.items = items;
        this.enabled = enabled;
        this.limit = limit;
    }

    public ItemBatch(String source, ArrayList<?> target, int limit, boolean enabled) {
        this.label = EchoMindRepository2.normalizeFriendListKind(source);
        this.items = target;
        this.limit = Math.max(0, limit);
        this.enabled = enabled;
    }
}
