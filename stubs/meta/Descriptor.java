package meta;

// Stands in for a library type (renamed by the app build) that only fills a StatusLine slot.
public interface Descriptor {
}
