package app.speech;

import java.util.UUID;

/**
 * The state of one dictation: its id (null when none is pending), locale, the field's text before
 * it began and the text it last wrote. cacheKey is the screen context the field bindings belong to.
 */
public final class DictationSession {
    public UUID id;
    public String localeTag = "";
    public String originalText = "";
    public String currentText = "";
    public String cacheKey = "";

    public String contextKey() {
        return cacheKey;
    }
}
