package stream;

// Stands in for okio's RealBufferedSource (renamed by the app build); only held as a type.
public interface BufferedDataSource extends DataSource {
}
