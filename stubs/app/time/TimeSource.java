package app.time;

// Stands in for datatransport's Clock (renamed by the app build).
public interface TimeSource {

    long currentTime();

}
