package priority;

// Stands in for datatransport's Priority (renamed by the app build).
public enum Priority {
    DEFAULT, VERY_LOW, HIGHEST
}
