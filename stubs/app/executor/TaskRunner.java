package app.executor;

// Stands in for datatransport's Scheduler interface (renamed by the app build); TaskExecutor is it.
public interface TaskRunner {
}
