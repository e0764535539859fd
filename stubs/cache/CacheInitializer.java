// Stands in for GMS Wearable's PutDataMapRequest (renamed): the data map of the app's session item.
package cache;

import payload.DataMap;
import payload.DataRequest;

public final class CacheInitializer {
    public static final String PATH = "/echomind/session";
    public final Object data = new DataMap();

    public static CacheInitializer create() {
        return new CacheInitializer();
    }

    public DataRequest build() {
        return new DataRequest(PATH, (DataMap) data);
    }
}
