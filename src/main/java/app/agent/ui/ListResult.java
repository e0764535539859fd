/*
 * Holds one page of list results: items, extras, whether more exist, a final flag and the
 * SearchOptions used. Null lists become empty immutable lists, so readers need no null checks but
 * cannot add to them.
 */
package app.agent.ui;

import app.ui.SearchOptions;

import java.util.Collections;
import java.util.List;

public final class ListResult {
    public final List items;
    public final List extras;
    public final boolean hasMore;
    public final boolean isFinal;
    public final SearchOptions source;

    public ListResult(List items, List extras, boolean hasMore, boolean isFinal, SearchOptions source) {
        this.items = items == null ? Collections.emptyList() : items;
        this.extras = extras == null ? Collections.emptyList() : extras;
        this.hasMore = hasMore;
        this.isFinal = isFinal;
        this.source = source;
    }
}
