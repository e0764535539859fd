/*
 * Holds a key and value, both trimmed; a null for either throws on trim.
 */
package app.agent.ui;

public final class TrimmedPair {
    public final String key;
    public final String value;

    public TrimmedPair(String key, String value) {
        this.key = key.trim();
        this.value = value.trim();
    }
}
