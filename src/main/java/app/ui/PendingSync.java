/*
 * A mutable holder for one store's sync result: changed items, added and removed id sets, a
 * pending count and a dirty flag. Both branches of the mode switch create the same three empty
 * collections.
 */
package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class PendingSync {
    public final ArrayList items;
    public final LinkedHashSet addedIds;
    public final LinkedHashSet removedIds;
    public int pendingCount;
    public boolean dirty;

    public PendingSync(int mode) {
        switch (mode) {
            case 1:
                this.addedIds = new LinkedHashSet();
                this.removedIds = new LinkedHashSet();
                this.items = new ArrayList();
                return;
            default:
                this.items = new ArrayList();
                this.addedIds = new LinkedHashSet();
                this.removedIds = new LinkedHashSet();
                return;
        }
    }
}
