package stream;

// Stands in for okio's BufferedSource (renamed by the app build); only held as a type.
public interface DataSource {
}
