/*
 * Immutable pair of strings that turns null inputs into empty strings.
 */
package app.ui;

public final class TextPair2 {
    public final String first;
    public final String second;
    public TextPair2(String first, String second) {
        this.first = first == null ? "" : first;
        this.second = second == null ? "" : second;
    }
}
