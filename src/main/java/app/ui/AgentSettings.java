/*
 * Reads one boolean setting from a JSON object into an immutable holder. The default depends on
 * whether the key is missing or holds the wrong type.
 */
package app.ui;

import org.json.JSONObject;

public final class AgentSettings {
    public final boolean autoSessionNaming;

    public AgentSettings(boolean autoSessionNaming) {
        this.autoSessionNaming = autoSessionNaming;
    }

    public static AgentSettings fromJson(JSONObject item) {
        if (item == null || !item.has("auto_session_naming")) {
            // Missing field: naming stays enabled.
            return new AgentSettings(true);
        }
        if (!(item.opt("auto_session_naming") instanceof Boolean)) {
            // Present but not a boolean: treated as disabled.
            return new AgentSettings(false);
        }
        // The value here is known to be a Boolean, so the false fallback is never used. A JSON
        // null fails the instanceof test above and is treated as disabled.
        boolean value = item.optBoolean("auto_session_naming", false);
        return new AgentSettings(value);
    }
}
