/*
 * Immutable record of a time, a label and a JSON payload. It clamps the time and defaults the
 * label.
 */
package app.ui;

import org.json.JSONObject;

public final class TimedPayload {

    public final long time;

    public final String label;

    public final JSONObject payload;

    public TimedPayload(long time, String label, JSONObject payload) {
        // Negative times are clamped to 0, so -5 is stored as 0. A null label becomes "", and the
        // payload is kept as given.
        this.time = Math.max(0, time);
        this.label = label == null ? "" : label;
        this.payload = payload;
    }
}
