package app.transport;

// Stands in for datatransport's Transformer (renamed by the app build): turns an event's payload
// into the bytes that are stored.
public interface ValueTransformer {

    Object apply(Object value);

}
