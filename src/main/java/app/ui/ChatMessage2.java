/*
 * Holds one immutable chat message, built either directly or from a JSON object. The identifier,
 * role and timestamp pass through OnlyIdeasRepository.clean; the text and two status flags are
 * stored alongside them.
 */
package app.ui;

import java.util.Locale;

import org.json.JSONObject;

public final class ChatMessage2 {
    public final String messageId;
    public final String role;
    public final String content;
    public final String createdAt;
    public final boolean pending;
    public final boolean failed;

    public ChatMessage2(String messageId, String role, String content, String createdAt, boolean pending, boolean failed) {
        this.messageId = OnlyIdeasRepository.clean(messageId);
        String normalized = OnlyIdeasRepository.clean(role).toLowerCase(Locale.ROOT);
        // The lower-cased role is kept only if it is user or assistant; anything else, such as
        // tool or an empty value, becomes system.
        this.role = "user".equals(normalized) || "assistant".equals(normalized) ? normalized : "system";
        this.content = content == null ? "" : content;
        this.createdAt = OnlyIdeasRepository.clean(createdAt);
        this.pending = pending;
        this.failed = failed;
    }

    public static ChatMessage2 fromJson(JSONObject object) {
        if (object == null) return new ChatMessage2("", "system", "", "", false, false);
        // message_id wins over id, and the JSON error flag becomes failed.
        return new ChatMessage2(object.optString("message_id", object.optString("id", "")), object.optString("role", "system"), object.optString("content", ""), object.optString("created_at", ""), object.optBoolean("pending", false), object.optBoolean("error", false));
    }
}
