/*
 * Socket message header: a negative timestamp is clamped to 0 and a null type or id becomes an
 * empty string, while payload is stored as given, even when null.
 */
package app.ui;

import org.json.JSONObject;

public final class SocketEnvelope {
    public final long timestamp;
    public final String type;
    public final String id;
    public final JSONObject payload;

    public SocketEnvelope(long timestamp, String type, String id, JSONObject payload) {
        this.timestamp = Math.max(0L, timestamp);
        this.type = type == null ? "" : type;
        this.id = id == null ? "" : id;
        this.payload = payload;
    }
}
