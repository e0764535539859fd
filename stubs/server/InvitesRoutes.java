/*
 * The invitations part's calls on the stand-in: invitation codes and their uses under /api/invite,
 * notifications and the bell, push devices and the push test, kept in memory; and the device tokens
 * of the Firebase Messaging stand-in (/fcm/token). Other routes add notifications with notify().
 */
package server;

import io.javalin.http.Context;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

final class InvitesRoutes {

    static final AtomicLong SEQUENCE = new AtomicLong();

    static final class Invite {
        /** Orders invitations newest first even when two share a clock tick. */
        final long seq = SEQUENCE.incrementAndGet();
        final String code;
        final long owner;
        final String createdAt = Instant.now().toString();
        String updatedAt = createdAt;
        int maxUses;
        String language;
        boolean autoFriend;
        boolean autoGroup;
        String groupName;
        String groupId;
        boolean active = true;
        final List<JSONObject> uses = new ArrayList<>();

        Invite(String code, long owner) {
            this.code = code;
            this.owner = owner;
        }

        boolean usable() {
            return active && (maxUses == 0 || uses.size() < maxUses);
        }
    }

    static final SecureRandom RANDOM = new SecureRandom();
    static InvitesRoutes current;
    final StandInServer s;
    final Map<String, Invite> invites = new ConcurrentHashMap<>();
    final Map<Long, List<JSONObject>> notifications = new ConcurrentHashMap<>();
    /** Devices by id: the user, the provider and the token. */
    final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private InvitesRoutes(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        InvitesRoutes r = new InvitesRoutes(s);
        current = r;
        AccountRoutes.invitationCheck = code -> r.invites.containsKey(code) && r.invites.get(code).usable();
        s.app.post("/fcm/token", ctx -> {
            // Each token here is "fcm-" plus 32 random characters and is known only to this
            // in-memory set. Real Firebase Cloud Messaging registration tokens are not issued this
            // way: the Firebase SDK on the device obtains them from Google's servers.
            String token = "fcm-" + random(32);
            r.tokens.add(token);
            StandInServer.ok(ctx, new JSONObject().put("token", token));
        });
        s.app.post("/fcm/token/delete", ctx -> {
            r.tokens.remove(StandInServer.body(ctx).optString("token"));
            StandInServer.ok(ctx, new JSONObject());
        });
        s.app.post("/api/invite/generate", ctx -> r.generate(ctx, false));
        s.app.post("/api/invite/send", ctx -> r.generate(ctx, true));
        s.app.get("/api/invite/list", r::list);
        s.app.get("/api/invite/usage/{code}", r::usage);
        s.app.post("/api/invite/update", r::update);
        s.app.get("/api/invite/groups", r::groups);
        s.app.get("/api/invite/status/{code}", r::status);
        s.app.post("/api/invite/{code}/join", r::join);
        s.app.get("/api/notifications", r::notifications);
        s.app.post("/api/notifications/mark_all_read", r::markAllRead);
        s.app.get("/api/bell/summary", r::bell);
        s.app.post("/api/native/device/register", r::device);
        s.app.post("/api/native/device/disable", r::disable);
        s.app.post("/api/push/test", r::pushTest);
    }

    static String random(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return out.toString();
    }

    JSONObject json(Invite i) throws Exception {
        String origin = s.app.port() > 0 ? "http://localhost:" + s.app.port() : "";
        return new JSONObject().put("code", i.code).put("link", origin + "/?invite=" + i.code).put("register_link", origin + "/register?invite=" + i.code)
                .put("landing_link", origin + "/invite/" + i.code).put("max_uses", i.maxUses).put("used_count", i.uses.size())
                .put("remaining", i.maxUses == 0 ? JSONObject.NULL : Math.max(0, i.maxUses - i.uses.size())).put("language", i.language)
                .put("auto_friend", i.autoFriend).put("auto_group", i.autoGroup).put("auto_group_name", i.groupName).put("auto_group_id", i.groupId)
                .put("is_active", i.active).put("created_at", i.createdAt).put("updated_at", i.updatedAt);
    }

    Invite owned(Context ctx, StandInServer.User user, String code) {
        Invite i = invites.get(code);
        if (i == null || i.owner != user.id) {
            StandInServer.error(ctx, 404, "Invitation not found.");
            return null;
        }
        return i;
    }

    /** Generate, or with email send: an existing unused code of the sender is sent again. */
    void generate(Context ctx, boolean send) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        JSONObject b = StandInServer.body(ctx);
        if (send && !b.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            StandInServer.error(ctx, 400, "Enter a valid recipient email address.");
            return;
        }
        Invite i = send ? invites.get(b.optString("code")) : null;
        if (i == null || i.owner != user.id || !i.usable()) {
            GroupsRoutes.Group group = GroupsRoutes.current.groups.get(b.optString("auto_group_id"));
            boolean join = b.optBoolean("auto_group") && group != null && group.members.containsKey(user.id);
            i = new Invite(join ? "g-" + random(16) : random(8).toUpperCase(), user.id);
            i.maxUses = Math.max(0, Math.min(1000, b.optInt("max_uses", 1)));
            i.language = b.optString("language", "english");
            i.autoFriend = b.optBoolean("auto_friend", true);
            i.autoGroup = b.optBoolean("auto_group");
            i.groupName = join ? group.name : i.autoGroup ? b.optString("group_name").trim() : "";
            i.groupId = join ? group.id : "";
            if (i.autoGroup && i.groupName.isEmpty()) {
                StandInServer.error(ctx, 400, "Group name is required when auto-group is enabled.");
                return;
            }
            invites.put(i.code, i);
        }
        StandInServer.ok(ctx, json(i).put("email", send ? b.optString("email") : ""));
    }

    List<Invite> mine(long userId) {
        List<Invite> list = new ArrayList<>();
        for (Invite i : invites.values()) {
            if (i.owner == userId) {
                list.add(i);
            }
        }
        list.sort((a, c) -> Long.compare(c.seq, a.seq));
        return list;
    }

    void list(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        List<Invite> all = mine(user.id);
        int limit = Math.max(1, Math.min(100, ctx.queryParamAsClass("limit", Integer.class).getOrDefault(20)));
        int offset = Math.max(0, ctx.queryParamAsClass("offset", Integer.class).getOrDefault(0));
        JSONArray page = new JSONArray();
        for (int k = offset; k < Math.min(all.size(), offset + limit); k++) {
            page.put(json(all.get(k)));
        }
        int next = Math.min(all.size(), offset + limit);
        StandInServer.ok(ctx, new JSONObject().put("invitations", page).put("limit", limit).put("offset", offset).put("next_offset", next).put("has_more", next < all.size()));
    }

    void usage(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Invite i = user == null ? null : owned(ctx, user, ctx.pathParam("code"));
        if (i != null) {
            JSONObject inv = json(i);
            StandInServer.ok(ctx, new JSONObject().put("code", i.code).put("used_count", i.uses.size()).put("max_uses", i.maxUses)
                    .put("remaining", inv.get("remaining")).put("uses", new JSONArray(i.uses)));
        }
    }

    void update(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject b = StandInServer.body(ctx);
        Invite i = user == null ? null : owned(ctx, user, b.optString("code"));
        if (i == null) {
            return;
        }
        String action = b.optString("action");
        if ("delete".equals(action)) {
            if (!i.uses.isEmpty()) {
                StandInServer.error(ctx, 400, "Used invitations cannot be deleted.");
                return;
            }
            invites.remove(i.code);
        } else if ("enable".equals(action) || "disable".equals(action)) {
            i.active = "enable".equals(action);
        } else {
            i.autoFriend = b.optBoolean("auto_friend", i.autoFriend);
            i.autoGroup = b.optBoolean("auto_group", i.autoGroup);
            i.groupName = i.autoGroup ? b.optString("auto_group_name", i.groupName).trim() : "";
            if (i.autoGroup && i.groupName.isEmpty()) {
                StandInServer.error(ctx, 400, "Group name is required.");
                return;
            }
        }
        i.updatedAt = Instant.now().toString();
        StandInServer.ok(ctx, new JSONObject().put("auto_group_name", i.groupName).put("auto_group_id", i.groupId));
    }

    void groups(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        JSONArray list = new JSONArray();
        for (GroupsRoutes.Group g : GroupsRoutes.current.groups.values()) {
            if (g.members.containsKey(user.id)) {
                list.put(new JSONObject().put("id", g.id).put("name", g.name));
            }
        }
        StandInServer.ok(ctx, new JSONObject().put("groups", list));
    }

    void status(Context ctx) throws Exception {
        Invite i = invites.get(ctx.pathParam("code"));
        if (i == null) {
            StandInServer.error(ctx, 404, "Invitation not found.");
            return;
        }
        JSONObject inv = json(i);
        StandInServer.User inviter = s.usersById.get(i.owner);
        StandInServer.ok(ctx, new JSONObject().put("code", i.code).put("inviter_username", inviter == null ? "" : inviter.username).put("language", i.language)
                .put("max_uses", i.maxUses).put("used_count", i.uses.size()).put("remaining", inv.get("remaining")).put("is_active", i.active)
                .put("auto_friend", i.autoFriend).put("auto_group", i.autoGroup).put("auto_group_name", i.groupName).put("group_join", i.code.startsWith("g-")));
    }

    void join(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        Invite i = invites.get(ctx.pathParam("code"));
        GroupsRoutes.Group g = i == null ? null : GroupsRoutes.current.groups.get(i.groupId);
        if (i == null || !i.code.startsWith("g-") || g == null) {
            StandInServer.error(ctx, 404, "Invitation not found.");
            return;
        }
        if (!g.members.containsKey(user.id)) {
            if (!i.usable()) {
                StandInServer.error(ctx, 400, i.active ? "This invitation has no remaining uses." : "This invitation is disabled.");
                return;
            }
            g.members.put(user.id, new GroupsRoutes.Member(user.id, "member"));
            GroupsRoutes.current.syncGroup(g, List.of());
            redeem(i, user);
        }
        StandInServer.ok(ctx, new JSONObject().put("group_id", g.id));
    }

    /** A new account used the code (called by the account part's register). */
    static void redeem(String code, StandInServer.User user) throws Exception {
        Invite i = current.invites.get(code);
        if (i != null) {
            current.redeem(i, user);
        }
    }

    void redeem(Invite i, StandInServer.User user) throws Exception {
        i.uses.add(new JSONObject().put("username", user.username).put("email", user.email).put("used_at", Instant.now().toString()));
        if (i.autoFriend && i.owner != user.id) {
            FriendsRoutes.of(FriendsRoutes.current.friends, i.owner).add(user.id);
            FriendsRoutes.of(FriendsRoutes.current.friends, user.id).add(i.owner);
        }
        notify(i.owner, "invite_used", user, new JSONObject().put("preview", "@" + user.username + " joined with your invitation " + i.code + "."));
    }

    /** Adds a notification for userId from actor (fields: post_id, comment_id, group_id, preview...) and tells the user's sockets. */
    static void notify(long userId, String type, StandInServer.User actor, JSONObject fields) throws Exception {
        if (actor == null || actor.id == userId) {
            return;
        }
        JSONObject n = new JSONObject(fields.toString()).put("id", current.s.ids.incrementAndGet()).put("type", type).put("created_at", Instant.now().toString())
                .put("read", false).put("actor", new JSONObject().put("id", actor.id).put("username", actor.username).put("avatar_url", actor.avatarUrl))
                .put("payload", fields);
        current.notificationsOf(userId).add(n);
        current.s.sendTo(userId, new JSONObject().put("type", "notification").put("notification", n));
    }

    List<JSONObject> notificationsOf(long userId) {
        return notifications.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
    }

    int unread(long userId) {
        int count = 0;
        for (JSONObject n : notificationsOf(userId)) {
            count += n.optBoolean("read") ? 0 : 1;
        }
        return count;
    }

    void notifications(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        int limit = Math.max(1, Math.min(50, ctx.queryParamAsClass("limit", Integer.class).getOrDefault(12)));
        int before = ctx.queryParamAsClass("before_id", Integer.class).getOrDefault(0);
        List<JSONObject> all = notificationsOf(user.id);
        JSONArray page = new JSONArray();
        boolean more = false;
        for (int k = all.size() - 1; k >= 0; k--) {
            JSONObject n = all.get(k);
            if (before > 0 && n.getLong("id") >= before) {
                continue;
            }
            if (page.length() == limit) {
                more = true;
                break;
            }
            page.put(new JSONObject(n.toString()));
            if ("1".equals(ctx.queryParam("mark_read"))) {
                n.put("read", true);
            }
        }
        Object next = more ? page.getJSONObject(page.length() - 1).get("id") : JSONObject.NULL;
        StandInServer.ok(ctx, new JSONObject().put("notifications", page).put("next_cursor", next).put("has_more", more).put("unread", unread(user.id)));
    }

    void markAllRead(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user != null) {
            for (JSONObject n : notificationsOf(user.id)) {
                n.put("read", true);
            }
            StandInServer.ok(ctx, new JSONObject().put("unread", 0));
        }
    }

    void bell(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user != null) {
            StandInServer.ok(ctx, new JSONObject().put("unread", unread(user.id)).put("notifications", unread(user.id)));
        }
    }

    /** Registers the device; push_provider "fcm" needs a token the messaging stand-in issued, empty push fields turn push off. */
    void device(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject b = StandInServer.body(ctx);
        String id = b.optString("device_id");
        if (user == null) {
            return;
        }
        if (!id.matches("[A-Za-z0-9._:-]{8,128}")) {
            StandInServer.error(ctx, 400, "Invalid device id.");
            return;
        }
        if ("fcm".equals(b.optString("push_provider")) && !tokens.contains(b.optString("push_token"))) {
            StandInServer.error(ctx, 400, "Unknown push token.");
            return;
        }
        JSONObject device = devices.computeIfAbsent(id, k -> new JSONObject());
        device.put("user_id", user.id).put("platform", b.optString("platform")).put("app_version", b.optString("app_version"));
        if (b.has("push_provider")) {
            device.put("push_provider", b.optString("push_provider")).put("push_token", b.optString("push_token"));
        }
        StandInServer.ok(ctx, new JSONObject().put("device_id", id).put("push_enabled", !device.optString("push_token").isEmpty()).put("current_seq", FeedRoutes.seq.get()));
    }

    void disable(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject device = user == null ? null : devices.get(StandInServer.body(ctx).optString("device_id"));
        if (user != null) {
            if (device != null && device.optLong("user_id") == user.id) {
                device.put("push_provider", "").put("push_token", "");
            }
            StandInServer.ok(ctx, new JSONObject());
        }
    }

    void pushTest(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        int count = 0;
        for (JSONObject d : devices.values()) {
            count += d.optLong("user_id") == user.id && !d.optString("push_token").isEmpty() ? 1 : 0;
        }
        if (count == 0) {
            StandInServer.error(ctx, 400, "No device of this account has push notifications on.");
            return;
        }
        StandInServer.ok(ctx, new JSONObject().put("native_providers", new JSONObject().put("fcm", new JSONObject().put("devices", count).put("queued", count))));
    }
}
