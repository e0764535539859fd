/*
 * Immutable text entry with a time in milliseconds; negative times are clamped to 0 and null text
 * becomes empty, while json is kept as given.
 */
package app.ui;

import org.json.JSONObject;

public final class TimedText
{
    public final long timestampMs;
    public final String text;
    public final JSONObject json;

    public TimedText(final long timestampMs1, final String text1, final JSONObject json1)
    {
        this.timestampMs = Math.max(0L, timestampMs1);
        this.text = text1 == null ? "" : text1;
        this.json = json1;
    }
}
