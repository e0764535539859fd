/*
 * Turns a notifications JSON response into a page of NotificationModel items plus paging state.
 * fromJson walks the notifications array and drops rows that are not objects or lack a positive
 * id. For each remaining row it reads ids and previews from the row first and then from its nested
 * payload object. The type string decides which generic keys may fill the direct-message and group
 * fields. Absent paging fields default to a cursor of 0 and no further pages.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationPage {
    public final List notifications;
    public final int nextCursor;
    public final boolean hasMore;

    public NotificationPage(ArrayList notifications, int nextCursor, boolean hasMore) {
        this.notifications = notifications;
        this.nextCursor = nextCursor;
        this.hasMore = hasMore;
    }

    /**
     * A missing or non-array notifications field yields an empty list rather than an error.
     */
    public static NotificationPage fromJson(JSONObject payload) {
        ArrayList notifications = new ArrayList();
        JSONArray arrayJson = payload.optJSONArray("notifications");
        if (arrayJson != null) {
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject row = arrayJson.optJSONObject(i);
                NotificationModel item;
                // Rows failing this test become null and are skipped below, so a row with id 0 or
                // a negative id never reaches the list.
                if (row != null && row.optInt("id", 0) > 0) {
                    JSONObject actor = row.optJSONObject("actor");
                    JSONObject rowPayload = row.optJSONObject("payload");
                    int actorId;
                    // Without an actor object the id is 0, which also blocks the DM shortcut for
                    // friendId.
                    if (actor == null) {
                        actorId = 0;
                    } else {
                        actorId = actor.optInt("id", 0);
                    }
                    String type = row.optString("type", "notification");
                    // Lowercasing with Locale.ROOT keeps the substring tests below independent of
                    // the device locale; for example "DM_MESSAGE" becomes "dm_message" and matches
                    // "dm".
                    String lowerType = type.toLowerCase(Locale.ROOT);
                    // Direct-message notifications use the actor as the conversation partner
                    int friendId = lowerType.contains("dm") && actorId > 0 ? actorId
                            : NotificationModel.optIntFromEither(row, rowPayload, "friend_id", "friend", "peer_user_id", "sender_id");
                    int dmMessageId = NotificationModel.optIntFromEither(row, rowPayload, "dm_message_id", "dm_msg");
                    // The generic message_id key is used as a DM message id only when the type
                    // names a DM and the specific keys gave nothing positive; the group message id
                    // below follows the same rule.
                    if (dmMessageId <= 0 && lowerType.contains("dm")) {
                        dmMessageId = NotificationModel.optIntFromEither(row, rowPayload, "message_id");
                    }
                    int groupMessageId = NotificationModel.optIntFromEither(row, rowPayload, "group_message_id", "group_msg");
                    if (groupMessageId <= 0 && lowerType.contains("group")) {
                        groupMessageId = NotificationModel.optIntFromEither(row, rowPayload, "message_id");
                    }
                    // Candidates are listed in priority order, top-level previews before the
                    // payload's message and preview; a null payload contributes empty strings
                    // instead of being dereferenced.
                    String preview = NotificationModel.firstNonEmpty(row.optString("group_preview", ""), row.optString("dm_preview", ""),
                            row.optString("comment_preview", ""), row.optString("post_preview", ""),
                            rowPayload == null ? "" : rowPayload.optString("message", ""),
                            rowPayload == null ? "" : rowPayload.optString("preview", ""));
                    int id = row.optInt("id", 0);
                    String createdAt = row.optString("created_at", "");
                    boolean read = row.optBoolean("read", false);
                    String actorUsername = actor == null ? "" : actor.optString("username", "");
                    String actorAvatarUrl = actor == null ? "" : actor.optString("avatar_url", "");
                    int postId = NotificationModel.optIntFromEither(row, rowPayload, "post_id", "post");
                    int commentId = NotificationModel.optIntFromEither(row, rowPayload, "comment_id", "comment");
                    String dmId = NotificationModel.firstNonEmpty(row.optString("dm_id", ""),
                            rowPayload == null ? "" : rowPayload.optString("dm_id", ""),
                            rowPayload == null ? "" : rowPayload.optString("dm", ""));
                    String groupId = NotificationModel.firstNonEmpty(row.optString("group_id", ""),
                            rowPayload == null ? "" : rowPayload.optString("group_id", ""),
                            rowPayload == null ? "" : rowPayload.optString("group", ""));
                    String groupName = row.optString("group_name", "");
                    item = new NotificationModel(id, type, createdAt, read, actorId, actorUsername, actorAvatarUrl, postId, commentId,
                            dmId, friendId, dmMessageId, groupId, groupName, groupMessageId, preview, rowPayload);
                } else {
                    item = null;
                }
                if (item != null) {
                    notifications.add(item);
                }
            }
        }
        int nextCursor = payload.optInt("next_cursor", 0);
        boolean hasMore = payload.optBoolean("has_more", false);
        payload.optInt("unread", 0);
        return new NotificationPage(notifications, nextCursor, hasMore);
    }

    /**
     * Sets the same fields as the other constructor but takes hasMore and nextCursor in swapped
     * order, so callers must match argument types to the overload.
     */
    public NotificationPage(ArrayList notifications, boolean hasMore, int nextCursor) {
        this.notifications = notifications;
        this.hasMore = hasMore;
        this.nextCursor = nextCursor;
    }
}
