package eventstore;

// Stands in for one event_metadata row of datatransport's event store (renamed by the app build).
public final class MetadataEntry {

    public final String name;
    public final String value;

    public MetadataEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

}
