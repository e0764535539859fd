/*
 * Holds one outgoing direct or group message waiting in an outbox, together with its retry count
 * and last error. fromJson rebuilds a record from stored JSON and returns null for anything
 * invalid instead of throwing. The constructor clamps the numeric fields and normalizes the error
 * text.
 */
package app.ui;

import org.json.JSONObject;

public final class QueuedMessage {
    public final String clientMessageId;
    public final String kind;
    public final String targetId;
    public final String dmId;
    public final String content;
    public final int quoteMessageId;
    public final long createdAtMs;
    public final int attempts;
    public final String lastError;

    public QueuedMessage(
        String clientMessageId,
        String kind,
        String targetId,
        String dmId,
        String content,
        int quoteMessageId,
        long createdAtMs,
        int attempts,
        String lastError
    ) {
        this.clientMessageId = clientMessageId;
        this.kind = kind;
        this.targetId = targetId;
        this.dmId = dmId;
        this.content = content;
        // Clamping keeps the fields in range: a negative quote id becomes 0, createdAtMs is at
        // least 1, and attempts is at least 0.
        this.quoteMessageId = Math.max(0, quoteMessageId);
        this.createdAtMs = Math.max(1L, createdAtMs);
        this.attempts = Math.max(0, attempts);
        // A null error becomes an empty string, and other error text is trimmed.
        this.lastError = lastError == null ? "" : lastError.trim();
    }

    public static QueuedMessage fromJson(JSONObject value) {
        if (value == null) return null;
        // The id goes through MessageOutbox.validId, and an empty result rejects the record at the
        // required-field check.
        String clientMessageId = MessageOutbox.validId(value.optString("client_message_id", ""), false);
        String rawKind = value.optString("kind", "");
        // The kind is trimmed and lowercased, so "DM " is accepted as "dm"; any kind other than dm
        // or group is cleared, which rejects the record.
        String kind = rawKind == null ? "" : rawKind.trim().toLowerCase();
        if (!"dm".equals(kind) && !"group".equals(kind)) {
            kind = "";
        }
        String targetId = MessageOutbox.trimOrEmpty(value.optString("target_id", ""));
        String content = value.optString("content", "").trim();
        // All four fields are required; a missing or blank value in any of them yields null.
        if (clientMessageId.isEmpty() || kind.isEmpty() || targetId.isEmpty() || content.isEmpty()) {
            return null;
        }
        QueuedMessage message = new QueuedMessage(
            clientMessageId,
            kind,
            targetId,
            MessageOutbox.trimOrEmpty(value.optString("dm_id", "")),
            content,
            value.optInt("quote_message_id", 0),
            value.optLong("created_at_ms", 1L),
            value.optInt("attempts", 0),
            value.optString("last_error", "")
        );
        // Direct messages must target a positive numeric user id.
        if ("dm".equals(kind)) {
            int dmId;
            try {
                // For example, a target of "42" passes, while "-3", "0" or "abc" makes the method
                // return null even though a message object was already built.
                dmId = Integer.parseInt(targetId);
            } catch (NumberFormatException ignored) {
                dmId = 0;
            }
            if (dmId <= 0) return null;
        }
        return message;
    }
}
