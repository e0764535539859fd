package j0;

import org.json.JSONObject;

// Stands in for datatransport's BatchedLogRequest (renamed by the app build): the batch as JSON.
public final class i_2 {

    public final JSONObject json = new JSONObject();

}
