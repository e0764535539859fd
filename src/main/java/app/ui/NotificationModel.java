/*
 * An immutable notification record with helpers that parse loose JSON values, make a read copy,
 * build deep-link route parameters and serialize back to JSON. Every string field passes through
 * cleanText, so no string field is null and a literal "null" becomes empty. toJson writes numeric
 * ids of zero or below, and empty dm and group ids, as JSON null.
 */
package app.ui;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class NotificationModel {
    public final boolean read;
    public final int id;
    public final String type;
    public final String createdAt;
    public final int actorId;

    public final String actorUsername;
    public final String actorAvatarUrl;

    public final int postId;
    public final int commentId;
    public final String dmId;
    public final int friendId;
    public final int dmMessageId;
    public final String groupId;
    public final String groupName;
    public final int groupMessageId;
    public final String groupPreview;
    public final JSONObject payload;

    public NotificationModel(
            int id,
            String type,
            String createdAt,
            boolean read,
            int actorId,
            String actorUsername,
            String actorAvatarUrl,
            int postId,
            int commentId,
            String dmId,
            int friendId,
            int dmMessageId,
            String groupId,
            String groupName,
            int groupMessageId,
            String groupPreview,
            JSONObject payload
    ) {
        this.id = id;
        this.type = cleanText(type);
        this.createdAt = cleanText(createdAt);
        this.read = read;
        this.actorId = actorId;
        this.actorUsername = cleanText(actorUsername);
        this.actorAvatarUrl = cleanText(actorAvatarUrl);
        this.postId = postId;
        this.commentId = commentId;
        this.dmId = cleanText(dmId);
        this.friendId = friendId;
        this.dmMessageId = dmMessageId;
        this.groupId = cleanText(groupId);
        this.groupName = cleanText(groupName);
        this.groupMessageId = groupMessageId;
        this.groupPreview = cleanText(groupPreview);
        // A null payload becomes an empty object, so toRouteParams and toJson can read its keys.
        this.payload = payload == null ? new JSONObject() : payload;
    }

    /**
     * Trims the value and maps null, or "null" in any letter case, to empty; for example, " NULL "
     * gives "".
     */
    public static String cleanText(String value) {
        String clean = value == null ? "" : value.trim();
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }

    /**
     * Returns the first value that is non-empty after cleaning, or "" when all values are empty or
     * none are given; for example, (null, " ", "a") gives "a".
     */
    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            String clean = cleanText(value);
            if (!clean.isEmpty()) {
                return clean;
            }
        }
        return "";
    }

    /**
     * Goes through the keys in order. For each key it reads a positive int from first, falling
     * back to second when second is given, and returns the first positive value found. Zero or
     * negative values count as missing; for example, first {post_id:0} with second {post_id:7}
     * gives 7. first must not be null.
     */
    public static int optIntFromEither(JSONObject first, JSONObject second, String... keys) {
        for (String key : keys) {
            int value = first.optInt(key, 0);
            if (value <= 0 && second != null) {
                value = second.optInt(key, 0);
            }
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }

    /**
     * A copy with read set to true; the same payload object is passed on, so both instances share
     * it.
     */
    public final NotificationModel markedRead() {
        return new NotificationModel(
                id,
                type,
                createdAt,
                true,
                actorId,
                actorUsername,
                actorAvatarUrl,
                postId,
                commentId,
                dmId,
                friendId,
                dmMessageId,
                groupId,
                groupName,
                groupMessageId,
                groupPreview,
                payload
        );
    }

    /**
     * Payload entries go in first and the fixed fields are put afterwards. A payload key such as
     * post_id is therefore overwritten by the model's value but keeps its first position in the
     * LinkedHashMap order.
     */
    public final DeepLink toRouteParams() {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            parameters.put(key, payload.opt(key));
        }
        parameters.put("notification_type", type);
        parameters.put("actor_id", actorId);
        parameters.put("actor_username", actorUsername);
        parameters.put("post_id", postId);
        parameters.put("comment_id", commentId);
        parameters.put("friend_id", friendId);
        parameters.put("dm_id", dmId);
        parameters.put("dm_message_id", dmMessageId);
        parameters.put("group_id", groupId);
        parameters.put("group_message_id", groupMessageId);
        DeepLink params = DeepLink.fromMap(parameters);
        // When DeepLink.fromMap returns null, a link built on a ViewState with progress 1 is
        // returned instead, so this method never returns null.
        if (params == null) {
            ViewState state = new ViewState();
            state.progress = 1;
            return new DeepLink(state);
        }
        return params;
    }

    public final JSONObject toJson() {
        Object groupIdentifier = groupId;
        Object directMessageIdentifier = dmId;
        JSONObject actor = new JSONObject();

        JSONObject row = new JSONObject();
        try {
            // An actor id of zero or below is written as JSON null.
            actor.put("id", actorId > 0 ? actorId : JSONObject.NULL)
                    .put("username", actorUsername)
                    .put("avatar_url", actorAvatarUrl);
            row.put("id", id)

                    .put("type", type)

                    .put("created_at", createdAt)

                    .put("read", read)

                    .put("actor", actor)

                    .put("post_id", postId > 0 ? postId : JSONObject.NULL)

                    .put("comment_id", commentId > 0 ? commentId : JSONObject.NULL)
                    .put("dm_id", dmId.isEmpty() ? JSONObject.NULL : directMessageIdentifier)
                    .put("friend_id", friendId > 0 ? friendId : JSONObject.NULL)

                    .put("dm_message_id", dmMessageId > 0 ? dmMessageId : JSONObject.NULL)

                    .put("group_id", groupId.isEmpty() ? JSONObject.NULL : groupIdentifier)

                    .put("group_name", groupName)
                    .put("group_message_id", groupMessageId > 0 ? groupMessageId : JSONObject.NULL)
                    .put("group_preview", groupPreview)
                    .put("payload", payload);
        } catch (Exception ignored) {
        }
        // Any exception from put is swallowed, so a failed build returns the fields already set.
        return row;
    }
}
