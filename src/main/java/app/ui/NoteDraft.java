/*
 * Draft note whose label is trimmed and lowercased with Locale.ROOT. hasText is true when text or
 * detail holds a non-blank character, whatever the label says.
 */
package app.ui;

import java.util.Locale;

public final class NoteDraft {

    public final String label;
    public final String text;
    public final String detail;

    public NoteDraft(String label, String text, String detail) {
        this.label = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
        this.text = text == null ? "" : text;
        this.detail = detail == null ? "" : detail;
    }

    public final boolean hasText() {
        return !text.trim().isEmpty() || !detail.trim().isEmpty();
    }
}
