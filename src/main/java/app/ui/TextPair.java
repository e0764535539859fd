/*
 * Holds label and detail text for a parent InputSource and stores null strings as empty.
 */
package app.ui;

public final class TextPair {
    public final InputSource parent;

    public final String label;

    public final String detail;

    public TextPair(InputSource parent, String label, String detail) {
        this.parent = parent;
        this.label = label == null ? "" : label;
        this.detail = detail == null ? "" : detail;
    }
}
