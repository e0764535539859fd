package app.collections;

import java.util.Collection;

// Stands in for kotlin's collectionSizeOrDefault (renamed by the app build).
public final class CollectionUtils {

    public static int sizeOrDefault(Iterable values) {
        return values instanceof Collection ? ((Collection) values).size() : 10;
    }

}
