/*
 * Name, value and a read-only snapshot of an item list.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NamedItemList {
    public final String name;
    public final String value;
    public final List items;

    public NamedItemList(String str, String str2, ArrayList arrayList) {
        this.name = str;
        this.value = str2;
        // Copying before wrapping keeps later changes to the caller's list out. A null argument
        // throws NullPointerException.
        this.items = Collections.unmodifiableList(new ArrayList(arrayList));
    }
}
