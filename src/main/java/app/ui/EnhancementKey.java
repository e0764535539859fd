package app.ui;

import java.util.Objects;

/**
 * Identifies one enhancement request: a message id within a scope ("chat", "group") and a
 * normalized language. Equal keys compare equal in maps.
 */
public final class EnhancementKey {
    public final int id;
    public final String scope;
    public final String language;

    public EnhancementKey(int id, String scope, String language) {
        this.id = id;
        this.scope = scope == null ? "" : scope;
        this.language = language == null ? "" : language;
    }

    public static EnhancementKey of(int id, String scope, String language) {
        return new EnhancementKey(id, scope, language);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EnhancementKey)) return false;
        EnhancementKey key = (EnhancementKey) other;
        return id == key.id && scope.equals(key.scope) && language.equals(key.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, scope, language);
    }
}
