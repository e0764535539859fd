package app.transport.callback;

// Stands in for datatransport's TransportScheduleCallback (renamed by the app build).
public interface ScheduleCallback {
}
