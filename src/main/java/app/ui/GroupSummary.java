/*
 * Summary of a chat group built from a server JSON object, accepting several alternative key
 * names. fromJson resolves the fallbacks and parses members, and the full constructor applies
 * defaults, so every instance has non-null strings, a non-null member list and non-negative unread
 * and pending counts.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupSummary {
    public final String id;
    public final String lastMessageAt;
    public final boolean allowMemberInvites;
    public final List members;
    public final String name;
    public final String logoUrl;
    public final int ownerId;
    public final int pendingRequestCount;
    public final int unreadCount;

    /**
     * Short form for groups built locally: no logo or last message time, zero counts, and member
     * invites allowed.
     */
    public GroupSummary(String id, String name, int ownerId, ArrayList members) {
        this(id, name, "", 0, 0, ownerId, true, members, "");
    }

    public static GroupSummary fromJson(JSONObject obj) {
        // A null object still yields a usable placeholder with an empty id and an empty member
        // list.
        if (obj == null) {
            return new GroupSummary("", "Untitled group", 0, new ArrayList());
        }
        String id = obj.optString("id", obj.optString("group_id", ""));
        JSONObject last = obj.optJSONObject("last_message");
        // The name is picked by firstNonBlank from name, then title, then a generated label; with
        // id 42 the label is Group 42, and with no id it is Untitled group.
        String name = EchoMindRepository.firstNonBlank(obj.optString("name"), obj.optString("title"), id.isEmpty() ? "Untitled group" : "Group " + id);
        String logoUrl = EchoMindRepository.firstNonBlank(obj.optString("logo_url"), obj.optString("logo"), obj.optString("avatar_url"));
        // Each count prefers the short key, falls back to the longer one, and finally uses 0.
        int unread = obj.optInt("unread", obj.optInt("unread_count", 0));
        int pendingRequestCount = obj.optInt("pending_requests", obj.optInt("pending_request_count", 0));
        int ownerId = obj.optInt("owner_id", 0);
        boolean allowMemberInvites = obj.optBoolean("allow_member_invites", true);
        JSONArray array = obj.optJSONArray("members");
        List members = new ArrayList();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                // Entries that are not JSON objects are skipped.
                JSONObject member = array.optJSONObject(index);
                if (member != null) {
                    members.add(MemberProfile.fromJson(member));
                }
            }
        }
        // The last activity time is taken, in order, from the last message's timestamp, its
        // created_at, last_message_at, then the group's updated_at and created_at.
        return new GroupSummary(id, name, logoUrl, unread, pendingRequestCount, ownerId, allowMemberInvites, members, EchoMindRepository.firstNonBlank(EchoMindRepository.firstNonBlank(last != null ? last.optString("timestamp") : "", last != null ? last.optString("created_at") : "", obj.optString("last_message_at")), obj.optString("updated_at"), obj.optString("created_at")));
    }

    public GroupSummary(String id, String name, String logoUrl, int unread, int pendingRequestCount, int ownerId, boolean allowMemberInvites, List members, String lastMessageAt) {
        this.id = id == null ? "" : id;
        // Names are trimmed and a blank one becomes Untitled group. Negative counts clamp to 0, so
        // an unread value of -3 becomes 0, while ownerId is kept as given.
        this.name = name == null || name.trim().isEmpty() ? "Untitled group" : name.trim();
        this.logoUrl = logoUrl == null ? "" : logoUrl;
        this.unreadCount = Math.max(0, unread);
        this.pendingRequestCount = Math.max(0, pendingRequestCount);
        this.ownerId = ownerId;
        this.allowMemberInvites = allowMemberInvites;
        this.members = members == null ? new ArrayList() : members;
        this.lastMessageAt = lastMessageAt == null ? "" : lastMessageAt.trim();
    }
}
