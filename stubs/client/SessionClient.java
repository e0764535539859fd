// Stands in for GMS Wearable's DataClient (renamed). With no watch here the data layer is this
// process: save keeps the item by path and completes at once.
package client;

import android.content.Context;

import config.ClientConfig;
import java.util.concurrent.ConcurrentHashMap;
import payload.DataRequest;
import tasks.ApiResult;

public final class SessionClient {
    public static final ConcurrentHashMap<String, DataRequest> items = new ConcurrentHashMap<>();
    public final Context context;

    public SessionClient(Context context, ClientConfig config) {
        this.context = context;
    }

    public ApiResult save(DataRequest request) {
        items.put(request.path, request);
        ApiResult result = new ApiResult();
        result.complete(request, null);
        return result;
    }
}
