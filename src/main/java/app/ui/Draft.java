/*
 * Holds a queued comment draft and rebuilds one from JSON, normalizing values so later code sees
 * no null strings or negative counts.
 */
package app.ui;

import org.json.JSONObject;

public final class Draft {
    public final String clientRequestId;
    public final int postId;
    public final int parentCommentId;
    public final String content;
    public final long createdAtMs;
    public final int attempts;
    public final String lastError;

    /**
     * Nulls become empty strings, and parentCommentId, createdAtMs and attempts are clamped to at
     * least 0, while postId is kept as given.
     */
    public Draft(String clientRequestId, int postId, int parentCommentId, String content, long createdAtMs, int attempts, String lastError) {
        this.clientRequestId = clientRequestId == null ? "" : clientRequestId;
        this.postId = postId;
        this.parentCommentId = Math.max(0, parentCommentId);
        this.content = content == null ? "" : content;
        this.createdAtMs = Math.max(0L, createdAtMs);
        this.attempts = Math.max(0, attempts);
        this.lastError = lastError == null ? "" : lastError;
    }

    /**
     * Returns null for a null object, an empty trimmed id or content, or a post_id that is not
     * positive. For example, client_request_id " a", post_id 5 and content "hi" give id "a",
     * parent 0 and attempts 0.
     */
    public static Draft fromJson(JSONObject item) {
        if (item == null) return null;
        String id = item.optString("client_request_id", "").trim(), text = item.optString("content", "").trim();
        int postId = item.optInt("post_id", 0);
        if (id.isEmpty() || postId <= 0 || text.isEmpty()) return null;
        return new Draft(id, postId, item.optInt("parent_comment_id", 0), text, item.optLong("created_at_ms", 0L), item.optInt("attempts", 0), item.optString("last_error", ""));
    }
}
