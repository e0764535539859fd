/*
 * Sets limit to a fixed 20 and offset to the stored value on a request's JSON, so offset 40 asks
 * for the third page of 20.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public final class PagingParamsWriter implements JsonConsumer {
    public final int offset;

    public PagingParamsWriter(int offset) {
        this.offset = offset;
    }

    @Override
    public final void accept(JSONObject target) throws JSONException {
        target.put("limit", 20);
        target.put("offset", offset);
    }
}
