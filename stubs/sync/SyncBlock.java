package sync;

// Stands in for datatransport's SynchronizationGuard.CriticalSection (renamed by the app build).
public interface SyncBlock {

    Object applyChanges();

}
