/*
 * Pairs an alias map with a JSON object of extras, both stored as given.
 */
package app.ui;

import java.util.HashMap;

import org.json.JSONObject;

public final class LoadedPayload {

    public final HashMap aliases;

    public final JSONObject extras;

    public LoadedPayload(HashMap aliases, JSONObject extras) {
        this.aliases = aliases;
        this.extras = extras;
    }
}
