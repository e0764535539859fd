/*
 * Word and pronunciation pair in which null fields become empty strings.
 */
package app.ui;

import org.json.JSONObject;

public final class WordEntry {
    public final String word;
    public final String pronunciation;

    public WordEntry(String word, String pronunciation) {
        this.word = word == null ? "" : word;
        this.pronunciation = pronunciation == null ? "" : pronunciation;
    }

    /**
     * A JSONObject supplies both fields, with missing keys giving empty strings. Any other value
     * becomes the word through String.valueOf, and null gives an entry with both fields empty.
     */
    public static WordEntry parse(Object raw) {
        if (raw instanceof JSONObject) {
            JSONObject entry = (JSONObject) raw;
            return new WordEntry(entry.optString("word", ""), entry.optString("pronunciation", ""));
        }
        return new WordEntry(raw == null ? "" : String.valueOf(raw), "");
    }
}
