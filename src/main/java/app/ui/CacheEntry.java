/*
 * Immutable cache record: a negative timestamp is clamped to 0, and a null title or description
 * becomes an empty string. The payload is stored as given, even when it is null.
 */
package app.ui;

import org.json.JSONObject;

public final class CacheEntry {

    public final long timestampMs;
    public final String title;
    public final String description;
    public final JSONObject payload;

    public CacheEntry(long timestampMs, String title, String description, JSONObject payload) {
        this.timestampMs = Math.max(0L, timestampMs);
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.payload = payload;
    }
}
