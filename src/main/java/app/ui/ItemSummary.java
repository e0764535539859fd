/*
 * Holds one page of results: the page number, the limit, a next-cursor string, a title, a subtitle
 * and the entries. Null text becomes an empty string and a null entry list becomes a new empty
 * list.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class ItemSummary {
  public final int page; public final int limit; public final String nextCursor; public final String title;
  public final String subtitle; public final List entries;
  public ItemSummary(int page, int limit, String nextCursor, String title, String subtitle, ArrayList entries) {
    this.page = page; this.limit = limit; this.nextCursor = nextCursor;
    this.title = title == null ? "" : title; this.subtitle = subtitle == null ? "" : subtitle;
    this.entries = entries == null ? new ArrayList<>() : entries;
  }
}
