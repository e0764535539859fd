package eventstore;

// Stands in for datatransport's SQLiteEventStore.Function (renamed by the app build): work on a
// database or cursor.
public interface DatabaseFunction {

    Object apply(Object input);

}
