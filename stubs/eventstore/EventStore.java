package eventstore;

// Stands in for datatransport's EventStore interface (renamed by the app build); SqliteEventStore
// is the store.
public interface EventStore {
}
