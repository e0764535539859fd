/*
 * Immutable record of one friend request that normalizes its inputs. It serializes to JSON, where
 * the incoming flag decides whether the name is written as from_username or to_username.
 */
package app.ui;

import org.json.JSONObject;

public final class FriendRequest {

    public final int requestId;

    public final String username;

    public final boolean incoming;

    public final String createdAt;

    public FriendRequest(int requestId, String username, String createdAt, boolean incoming) {
        this.requestId = requestId;
        // Null, empty or blank names become "Friend". Other names are trimmed, so "  x1 " is
        // stored as "x1".
        this.username = username == null || username.trim().isEmpty() ? "Friend" : username.trim();
        this.incoming = incoming;
        // Null becomes "", so toJson writes a string here rather than putting a null value.
        this.createdAt = createdAt == null ? "" : createdAt;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("request_id", this.requestId);
            if (this.incoming) {
                json.put("from_username", this.username);
            } else {
                json.put("to_username", this.username);
            }
            json.put("created_at", this.createdAt);
        } catch (Exception e) {
            // Keep whatever was written before the failure.
        }
        return json;
    }
}
