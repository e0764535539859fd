package features;

// Stands in for GMS Feature: a named, versioned service capability a call needs.
public final class Feature {

    public final String name;
    public final long version;

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
    }

}
