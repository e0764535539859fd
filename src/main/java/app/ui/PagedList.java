package app.ui;

import java.util.ArrayList;
import java.util.List;

/** A list of items with a sequence number clamped to be non-negative. */
public final class PagedList {
  public final List items;
  public final long sequence;
  public PagedList(int kind, long sequence, ArrayList items) {
    switch (kind) {
      // Every kind is stored the same way; a negative sequence becomes 0, e.g. -1 becomes 0.
      case 1: this.items = items; this.sequence = Math.max(0L, sequence); return;
      default: this.items = items; this.sequence = Math.max(0L, sequence); return;
    }
  }
}
