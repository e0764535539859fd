// Stands in for GMS Wearable's DataMap (renamed).
package payload;

import java.util.HashMap;

public final class DataMap {
    public final HashMap entries = new HashMap();
}
