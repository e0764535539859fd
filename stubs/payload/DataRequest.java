// Stands in for GMS Wearable's PutDataRequest (renamed): a data item at a path; delayMillis 0 is urgent.
package payload;

public final class DataRequest {
    public final String path;
    public final DataMap data;
    public long delayMillis = 1800000L;

    public DataRequest(String path, DataMap data) {
        this.path = path;
        this.data = data;
    }
}
