package eventstore;

// Stands in for datatransport's ClientHealthMetricsStore (renamed by the app build); SqliteEventStore
// keeps the counts.
public interface DropRecorder {
}
