/*
 * Pairs a fixed timestamp with text that can be replaced later.
 */
package app.ui;

public final class StampedText {
    public final long timestamp;

    public String text;

    public StampedText(long ts, String text) {
        timestamp = ts;
        this.text = text;
    }
}
