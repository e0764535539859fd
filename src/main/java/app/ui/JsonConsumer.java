/*
 * Callback that receives a JSON object and may throw JSONException while reading it.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConsumer
{
    void accept(JSONObject json)
        throws JSONException;
}
