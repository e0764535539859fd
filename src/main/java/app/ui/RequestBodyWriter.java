/*
 * Writes the captured request id under "request_id" and the settings object under "settings" into
 * the JSON object it receives; both kinds do exactly the same. put replaces any existing values
 * under those keys, and a null value removes the key instead.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

// Fills a request body with the request id and the settings object.
public final class RequestBodyWriter implements JsonConsumer {

    public final int kind;

    public final String requestId;

    public final JSONObject settings;

    public RequestBodyWriter(int kind, String requestId, JSONObject settings) {
        this.kind = kind;
        this.requestId = requestId;
        this.settings = settings;
    }

    @Override
    public final void accept(JSONObject target) throws JSONException {
        int kind = this.kind;
        JSONObject settings = this.settings;
        String requestId = this.requestId;
        switch (kind) {
            case 0:
                target.put("request_id", requestId);
                target.put("settings", settings);
                return;
            default:
                target.put("request_id", requestId);
                target.put("settings", settings);
                return;
        }
    }
}
