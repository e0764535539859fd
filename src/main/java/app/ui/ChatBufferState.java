/*
 * Plain mutable holder for one chat buffer's bookkeeping: insertion-ordered id sets, message
 * lists, connection and mute flags, and timestamps. It has no methods, so callers read and write
 * the public fields directly and must keep them consistent themselves.
 */
package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class ChatBufferState {
    /**
     * A LinkedHashSet keeps each id unique while preserving the order ids were first added.
     */
    public final LinkedHashSet<Integer> seenIds = new LinkedHashSet<Integer>();
    public final LinkedHashSet<Integer> pendingIds = new LinkedHashSet<Integer>();
    public final LinkedHashSet<Integer> ackedIds = new LinkedHashSet<Integer>();
    public final LinkedHashSet<Integer> failedIds = new LinkedHashSet<Integer>();
    public final ArrayList<TimedPayload> outgoing = new ArrayList<TimedPayload>();
    public final ArrayList<CacheEntry> incoming = new ArrayList<CacheEntry>();
    public final ArrayList<CacheEntry> retained = new ArrayList<CacheEntry>();
    public final ArrayList<TimedText> archived = new ArrayList<TimedText>();
    public boolean connected;
    public long lastSeenAt;
    public long startedAt;
    public long expiresAt;
    public boolean muted;
}
