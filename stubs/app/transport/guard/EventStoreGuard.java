package app.transport.guard;

import sync.SyncBlock;

// Stands in for datatransport's SynchronizationGuard (renamed by the app build): runs a section
// while holding the store.
public interface EventStoreGuard {

    Object runLocked(SyncBlock section);

}
