/*
 * Pairs a position with a label trimmed of surrounding whitespace when built; a null text throws
 * at construction.
 */
package app.ui;

public final class TrimmedLabel {
    public final int position;
    public final String label;

    public TrimmedLabel(int position, String text) {
        this.position = position;
        label = text.trim();
    }
}
