package collections;

import java.util.HashMap;

// Stands in for androidx SimpleArrayMap as Firebase uses it: pending requests by id.
public final class StringMap extends HashMap<String, Object> {
}
