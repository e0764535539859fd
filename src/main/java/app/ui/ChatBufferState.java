package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * This is a plain mutable holder with no synchronization. The insertion-ordered sets keep each id
 * once, in first-added order. Re-adding an id leaves its position unchanged.
 */
public final class ChatBufferState {
    public final LinkedHashSet<String> seenIds = new LinkedHashSet<String>();
    public final LinkedHashSet<String> pendingIds = new LinkedHashSet<String>();
    public final LinkedHashSet<String> ackedIds = new LinkedHashSet<String>();
    public final LinkedHashSet<String> failedIds = new LinkedHashSet<String>();
    public final ArrayList<OutgoingMessage> outgoing = new ArrayList<OutgoingMessage>();
    public final ArrayList<OutgoingMessage> incoming = new ArrayList<OutgoingMessage>();
    public final ArrayList<OutgoingMessage> retained = new ArrayList<OutgoingMessage>();
    public final ArrayList<OutgoingMessage> archived = new ArrayList<OutgoingMessage>();
    public boolean connected;
    public long lastSeenAt;
    public long startedAt;
    public long expiresAt;
    public boolean muted;
}
