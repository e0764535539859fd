/*
 * A user identity record with null-safe strings, used to build display names and cache keys.
 */
package app.ui;

import java.util.Locale;

public final class UserHandle {
    public final int userId;
    public final String username;
    public final String alias;
    public final int rank;
    public final String firstName;
    public final String lastName;

    public UserHandle(int userId, String username, String alias, int rank, String firstName, String lastName) {
        this.userId = Math.max(0, userId);
        // Only one leading @ is removed, so "@@bob" becomes "@bob".
        this.username = EchoMindRepository2.nullToEmpty(username).replaceFirst("^@", "");
        this.alias = EchoMindRepository2.nullToEmpty(alias);
        this.rank = rank;
        this.firstName = EchoMindRepository2.nullToEmpty(firstName);
        this.lastName = EchoMindRepository2.nullToEmpty(lastName);
    }

    public final String displayName() {
        String name = (firstName + ' ' + lastName).trim();
        return name.isEmpty() ? "@" + username : name;
    }

    public final String cacheKey() {
        // Positive ids key by id, for example "id-42". Otherwise the key uses the lowercased
        // username, so "Bob" and "bob" share "username-bob". A negative id was clamped to 0 and
        // falls to the username key.
        return userId > 0 ? "id-" + userId : "username-" + username.toLowerCase(Locale.ROOT);
    }
}
