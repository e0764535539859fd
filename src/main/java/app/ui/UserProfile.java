/*
 * Immutable user record built from a JSON object; the constructor passes every text field through
 * EchoMindRepository.cleanField. fromJson rejects input that has neither a positive id nor a
 * username that cleanField leaves non-empty.
 */
package app.ui;

import org.json.JSONObject;

public final class UserProfile {
    public final int id;
    public final String username;
    public final String email;
    public final String avatarUrl;
    public final String firstName;
    public final String lastName;
    public final boolean emailConfirmed;
    public final boolean needsEmailConfirmation;

    public UserProfile(int id, String username, String email, String avatarUrl, String firstName, String lastName, boolean emailConfirmed, boolean needsEmailConfirmation) {
        this.id = id;
        this.username = EchoMindRepository.cleanField(username);
        this.email = EchoMindRepository.cleanField(email);
        this.avatarUrl = EchoMindRepository.cleanField(avatarUrl);
        this.firstName = EchoMindRepository.cleanField(firstName);
        this.lastName = EchoMindRepository.cleanField(lastName);
        this.emailConfirmed = emailConfirmed;
        this.needsEmailConfirmation = needsEmailConfirmation;
    }

    public static UserProfile fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // user_id is used only when id is absent or not numeric; e.g. {"user_id":7} gives 7, while
        // {"id":0,"user_id":7} gives 0.
        int id = json.optInt("id", json.optInt("user_id", 0));
        String username = json.optString("username", "");
        // A record with id 0 and a username that survives cleanField is still accepted, so callers
        // cannot assume the id is positive.
        if (id <= 0 && EchoMindRepository.cleanField(username).isEmpty()) {
            return null;
        }
        return new UserProfile(
            id,
            username,
            json.optString("email", ""),
            json.optString("avatar_url", ""),
            json.optString("first_name", ""),
            json.optString("last_name", ""),
            json.optBoolean("email_confirmed", false),
            json.optBoolean("needs_email_confirmation", false));
    }
}
