/*
 * The groups part's calls on the stand-in: groups with their members, join requests and messages,
 * kept in memory, under /api/groups, and the group messages of the friends socket, with delta sync
 * events for the groups and their messages.
 */
package server;

import io.javalin.http.Context;
import io.javalin.http.UploadedFile;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

final class GroupsRoutes {

    static final class Member {
        final long userId;
        String role;
        String alias = "";
        int unread;

        Member(long userId, String role) {
            this.userId = userId;
            this.role = role;
        }
    }

    static final class Group {
        final String id;
        String name;
        String logoUrl = "";
        long ownerId;
        boolean allowInvites = true;
        final String createdAt = Instant.now().toString();
        final Map<Long, Member> members = new LinkedHashMap<>();
        /** Join requests by request id: user id and status (pending, approved, rejected). */
        final Map<Long, long[]> requests = new LinkedHashMap<>();
        final Map<Long, String> requestStatus = new LinkedHashMap<>();
        final List<JSONObject> messages = new ArrayList<>();

        Group(String id, String name, long ownerId) {
            this.id = id;
            this.name = name;
            this.ownerId = ownerId;
        }
    }

    final StandInServer s;
    final Map<String, Group> groups = new ConcurrentHashMap<>();
    final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();

    /** The one instance, for the games part's rooms and rounds. */
    static GroupsRoutes current;

    private GroupsRoutes(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        GroupsRoutes r = new GroupsRoutes(s);
        current = r;
        s.app.get("/api/groups/list", r::list);
        s.app.post("/api/groups", r::create);
        s.app.get("/api/groups/{id}/messages", r::messages);
        s.app.post("/api/groups/{id}/messages", r::send);
        s.app.post("/api/groups/{id}/image", r::image);
        s.app.post("/api/groups/{id}/voice/transcribe", r::transcribe);
        s.app.post("/api/groups/{id}/voice/send", r::voice);
        s.app.get("/api/groups/{id}/profile", r::profile);
        s.app.post("/api/groups/{id}/join", r::join);
        s.app.get("/api/groups/{id}/requests", r::requests);
        s.app.patch("/api/groups/{id}/requests/{rid}", r::moderate);
        s.app.patch("/api/groups/{id}", r::update);
        s.app.get("/miniprogram/group-agent/{id}/", ctx -> StartRoutes.page(ctx, "Create together",
                "<p>Group " + StartRoutes.escape(ctx.pathParam("id")) + "</p>"));
        s.socketHandlers.put("group_fetch_older", r::fetchOlder);
        s.socketHandlers.put("group_unsend", r::unsend);
        s.socketHandlers.put("group_edit", r::edit);
        s.socketHandlers.put("group_reaction", r::react);
        s.socketHandlers.put("group_refetch_enhancements", r::enhance);
        s.socketHandlers.put("group_refetch_language_voice", r::languageVoice);
    }

    // ---- JSON ----

    JSONObject groupJson(Group g, long viewerId) throws Exception {
        JSONArray members = new JSONArray();
        for (Member m : g.members.values()) {
            StandInServer.User u = s.usersById.get(m.userId);
            members.put(new JSONObject().put("user_id", m.userId).put("username", u == null ? "" : u.username)
                    .put("alias", m.alias).put("role", m.role).put("online", s.online(m.userId)));
        }
        Member viewer = g.members.get(viewerId);
        String last = g.messages.isEmpty() ? "" : g.messages.get(g.messages.size() - 1).optString("timestamp");
        return new JSONObject().put("id", g.id).put("name", g.name).put("logo_url", g.logoUrl).put("owner_id", g.ownerId)
                .put("allow_member_invites", g.allowInvites).put("unread", viewer == null ? 0 : viewer.unread)
                .put("pending_requests", admin(g, viewerId) ? pending(g) : 0).put("members", members)
                .put("member_count", g.members.size()).put("last_message_at", last).put("created_at", g.createdAt);
    }

    static boolean admin(Group g, long userId) {
        Member m = g.members.get(userId);
        return m != null && ("owner".equals(m.role) || "admin".equals(m.role));
    }

    static int pending(Group g) {
        int n = 0;
        for (String status : g.requestStatus.values()) {
            n += "pending".equals(status) ? 1 : 0;
        }
        return n;
    }

    JSONObject newMessage(Group g, StandInServer.User sender, String text, String type, JSONObject metadata, int quoteId) throws Exception {
        JSONObject quote = null;
        for (JSONObject m : g.messages) {
            if (quoteId > 0 && m.optInt("id") == quoteId) {
                quote = new JSONObject().put("id", quoteId).put("content", m.optString("content")).put("sender_username", m.optString("sender_username"));
            }
        }
        JSONObject message = new JSONObject().put("id", s.ids.incrementAndGet()).put("sender_id", sender.id)
                .put("sender_username", sender.username).put("content", text).put("timestamp", Instant.now().toString())
                .put("message_type", type).put("metadata", metadata).put("enhancements", new JSONArray()).put("reactions", new JSONArray());
        if (quote != null) {
            message.put("quote", quote);
        }
        g.messages.add(message);
        for (Member m : g.members.values()) {
            m.unread += m.userId == sender.id ? 0 : 1;
        }
        broadcast(g, new JSONObject().put("type", "group_message").put("group_id", g.id).put("message", message));
        syncMessage(g, message, "upsert");
        syncGroup(g, List.of());
        return message;
    }

    /** A delta event for the group's members: the message as it stands now, or its delete. */
    void syncMessage(Group g, JSONObject message, String op) throws Exception {
        JSONObject payload = new JSONObject().put("group_id", g.id).put("message_id", message.optInt("id"));
        s.syncEvent(new LinkedHashSet<>(g.members.keySet()), "groups", "group_message", String.valueOf(message.optInt("id")), op,
                "delete".equals(op) ? payload : payload.put("message", new JSONObject(message.toString())));
    }

    /** A delta event for each member before the change and after it: the group as that user sees it, or its delete for one no longer in it. */
    void syncGroup(Group g, Collection<Long> before) throws Exception {
        Set<Long> users = new LinkedHashSet<>(before);
        users.addAll(g.members.keySet());
        for (long user : users) {
            boolean member = groups.containsKey(g.id) && g.members.containsKey(user);
            JSONObject payload = new JSONObject().put("group_id", g.id);
            s.syncEvent(Set.of(user), "groups", "group", g.id, member ? "upsert" : "delete", member ? payload.put("group", groupJson(g, user)) : payload);
        }
    }

    void broadcast(Group g, JSONObject frame) {
        for (Long userId : new ArrayList<>(g.members.keySet())) {
            s.sendTo(userId, frame);
        }
    }

    /** The message with a client id already sent, so a retry is not stored twice. */
    static JSONObject byClientId(Group g, String clientId) {
        for (JSONObject m : g.messages) {
            if (!clientId.isEmpty() && clientId.equals(m.optJSONObject("metadata").optString("client_message_id"))) {
                return m;
            }
        }
        return null;
    }

    /** The group of a request, or null after answering 404, or 403 when member is asked and not met. */
    Group group(Context ctx, StandInServer.User user, boolean member) {
        Group g = groups.get(ctx.pathParam("id"));
        if (g == null) {
            StandInServer.error(ctx, 404, "Group not found.");
            return null;
        }
        if (member && !g.members.containsKey(user.id)) {
            StandInServer.error(ctx, 403, "You are not a member of this group.");
            return null;
        }
        return g;
    }

    // ---- REST ----

    void list(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        JSONArray list = new JSONArray();
        for (Group g : groups.values()) {
            if (g.members.containsKey(user.id)) {
                list.put(groupJson(g, user.id));
            }
        }
        StandInServer.ok(ctx, new JSONObject().put("groups", list));
    }

    void create(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        JSONObject body = StandInServer.body(ctx);
        String name = body.optString("name").trim();
        if (name.isEmpty()) {
            StandInServer.error(ctx, 400, "Group name required");
            return;
        }
        Group g = new Group("g" + s.ids.incrementAndGet(), name, user.id);
        g.members.put(user.id, new Member(user.id, "owner"));
        addMembers(g, body.optJSONArray("member_ids"));
        if (!body.optString("logo_data").isEmpty()) {
            g.logoUrl = s.keep(s.ids.incrementAndGet() + "-logo", Base64.getMimeDecoder().decode(body.optString("logo_data")));
        }
        groups.put(g.id, g);
        syncGroup(g, List.of());
        StandInServer.ok(ctx, new JSONObject().put("group", groupJson(g, user.id)));
    }

    void addMembers(Group g, JSONArray ids) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            long id = ids.optLong(i);
            if (s.usersById.containsKey(id) && !g.members.containsKey(id)) {
                g.members.put(id, new Member(id, "member"));
            }
        }
    }

    void messages(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Group g = user == null ? null : group(ctx, user, true);
        if (g == null) {
            return;
        }
        int limit = Math.max(1, Math.min(50, ctx.queryParamAsClass("limit", Integer.class).getOrDefault(20)));
        int before = ctx.queryParamAsClass("before_id", Integer.class).getOrDefault(0);
        g.members.get(user.id).unread = 0;
        StandInServer.ok(ctx, page(g, before, limit));
    }

    static JSONObject page(Group g, int before, int limit) throws Exception {
        List<JSONObject> older = new ArrayList<>();
        for (JSONObject m : g.messages) {
            if (before <= 0 || m.optInt("id") < before) {
                older.add(m);
            }
        }
        List<JSONObject> shown = older.subList(Math.max(0, older.size() - limit), older.size());
        boolean more = older.size() > shown.size();
        return new JSONObject().put("messages", new JSONArray(shown)).put("has_more", more)
                .put("next_before_id", more ? shown.get(0).optInt("id") : 0);
    }

    void send(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Group g = user == null ? null : group(ctx, user, true);
        if (g == null) {
            return;
        }
        JSONObject body = StandInServer.body(ctx);
        String text = body.optString("text").trim();
        String clientId = body.optString("client_message_id").trim();
        if (text.isEmpty()) {
            StandInServer.error(ctx, 400, "Message text is required.");
            return;
        }
        JSONObject message = byClientId(g, clientId);
        if (message == null) {
            message = newMessage(g, user, text, "text", new JSONObject().put("client_message_id", clientId), body.optInt("quote_message_id", 0));
        }
        StandInServer.ok(ctx, new JSONObject().put("message", message));
    }

    void image(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Group g = user == null ? null : group(ctx, user, true);
        UploadedFile file = ctx.uploadedFile("image");
        if (g == null) {
            return;
        }
        if (file == null || file.size() == 0) {
            StandInServer.error(ctx, 400, "An image is required.");
            return;
        }
        String clientId = String.valueOf(ctx.formParam("client_message_id"));
        JSONObject message = byClientId(g, clientId);
        if (message == null) {
            message = newMessage(g, user, "", "image", new JSONObject().put("client_message_id", clientId)
                    .put("image_url", s.keep(s.ids.incrementAndGet() + "-image", file.content().readAllBytes())), 0);
        }
        StandInServer.ok(ctx, new JSONObject().put("message", message));
    }

    void transcribe(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Group g = user == null ? null : group(ctx, user, true);
        UploadedFile file = ctx.uploadedFile("audio");
        if (g == null) {
            return;
        }
        if (file == null || file.size() == 0) {
            StandInServer.error(ctx, 400, "A recording is required.");
            return;
        }
        String token = "up" + s.ids.incrementAndGet();
        JSONObject upload = new JSONObject().put("upload_token", token).put("transcript", "Voice message (" + file.size() + " bytes)")
                .put("language", "auto").put("audio_url", s.keep(token + "-audio", file.content().readAllBytes()));
        uploads.put(token, upload);
        StandInServer.ok(ctx, new JSONObject(upload.toString()));
    }

    void voice(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Group g = user == null ? null : group(ctx, user, true);
        if (g == null) {
            return;
        }
        JSONObject body = StandInServer.body(ctx);
        JSONObject upload = uploads.get(body.optString("upload_token"));
        String clientId = body.optString("client_message_id");
        JSONObject message = byClientId(g, clientId);
        if (message == null && upload == null) {
            StandInServer.error(ctx, 400, "Unknown upload token.");
            return;
        }
        if (message == null) {
            message = newMessage(g, user, body.optString("text", upload.optString("transcript")), "voice",
                    new JSONObject().put("client_message_id", clientId).put("audio_url", upload.optString("audio_url")), 0);
        }
        StandInServer.ok(ctx, new JSONObject().put("message", message));
    }

    void profile(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Group g = user == null ? null : group(ctx, user, false);
        if (g == null) {
            return;
        }
        JSONObject group = groupJson(g, user.id);
        Member me = g.members.get(user.id);
        String status = me != null ? "member" : "guest";
        for (Map.Entry<Long, long[]> request : g.requests.entrySet()) {
            if (request.getValue()[0] == user.id && me == null) {
                status = g.requestStatus.get(request.getKey());
            }
        }
        StandInServer.ok(ctx, new JSONObject().put("group", group).put("members", group.getJSONArray("members"))
                .put("pending_count", group.getInt("pending_requests")).put("member_count", g.members.size())
                .put("user", new JSONObject().put("id", user.id).put("status", status).put("role", me == null ? "visitor" : me.role)));
    }

    void join(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Group g = user == null ? null : group(ctx, user, false);
        if (g == null) {
            return;
        }
        if (g.members.containsKey(user.id)) {
            StandInServer.ok(ctx, new JSONObject().put("status", "member").put("already_member", true));
            return;
        }
        for (Map.Entry<Long, long[]> request : g.requests.entrySet()) {
            if (request.getValue()[0] == user.id && "pending".equals(g.requestStatus.get(request.getKey()))) {
                StandInServer.ok(ctx, new JSONObject().put("status", "pending").put("already_pending", true));
                return;
            }
        }
        long id = s.ids.incrementAndGet();
        g.requests.put(id, new long[] {user.id});
        g.requestStatus.put(id, "pending");
        syncGroup(g, List.of());
        StandInServer.ok(ctx, new JSONObject().put("status", "pending"));
    }

    void requests(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Group g = user == null ? null : group(ctx, user, true);
        if (g == null) {
            return;
        }
        if (!admin(g, user.id)) {
            StandInServer.error(ctx, 403, "Only group admins can review requests.");
            return;
        }
        String wanted = ctx.queryParam("status") == null ? "pending" : ctx.queryParam("status");
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, long[]> request : g.requests.entrySet()) {
            StandInServer.User u = s.usersById.get(request.getValue()[0]);
            if (wanted.equals(g.requestStatus.get(request.getKey()))) {
                list.put(new JSONObject().put("id", request.getKey()).put("user_id", request.getValue()[0])
                        .put("username", u == null ? "" : u.username).put("status", g.requestStatus.get(request.getKey())));
            }
        }
        StandInServer.ok(ctx, new JSONObject().put("requests", list));
    }

    void moderate(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Group g = user == null ? null : group(ctx, user, true);
        if (g == null) {
            return;
        }
        long id = Long.parseLong(ctx.pathParam("rid"));
        String action = StandInServer.body(ctx).optString("action");
        if (!admin(g, user.id)) {
            StandInServer.error(ctx, 403, "Only group admins can review requests.");
        } else if (!"pending".equals(g.requestStatus.get(id)) || !"approve".equals(action) && !"reject".equals(action)) {
            StandInServer.error(ctx, 400, "No pending request to " + action + ".");
        } else {
            g.requestStatus.put(id, "approve".equals(action) ? "approved" : "rejected");
            if ("approve".equals(action)) {
                long member = g.requests.get(id)[0];
                g.members.put(member, new Member(member, "member"));
            }
            syncGroup(g, List.of());
            StandInServer.ok(ctx, new JSONObject().put("pending", pending(g)));
        }
    }

    void update(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Group g = user == null ? null : group(ctx, user, true);
        if (g == null) {
            return;
        }
        JSONObject body = StandInServer.body(ctx);
        String action = body.optString("action");
        List<Long> before = new ArrayList<>(g.members.keySet());
        boolean owner = g.ownerId == user.id;
        boolean admin = admin(g, user.id);
        String refused = null;
        switch (action) {
            case "rename":
                String name = body.optString("name").trim();
                refused = !admin ? "Only group admins can rename the group." : name.isEmpty() ? "Group name required" : null;
                g.name = refused == null ? name : g.name;
                break;
            case "set_alias":
                g.members.get(user.id).alias = body.optString("alias").trim();
                break;
            case "update_logo":
                refused = !admin ? "Only group admins can change the logo." : body.optString("logo_data").isEmpty() ? "Logo data is required." : null;
                g.logoUrl = refused == null ? s.keep(s.ids.incrementAndGet() + "-logo", Base64.getMimeDecoder().decode(body.optString("logo_data"))) : g.logoUrl;
                break;
            case "invite_policy":
                refused = admin ? null : "Only group admins can change member invites.";
                g.allowInvites = refused == null ? body.optBoolean("allow", true) : g.allowInvites;
                break;
            case "add_members":
                refused = admin || g.allowInvites ? null : "Members cannot invite others in this group.";
                if (refused == null) {
                    addMembers(g, body.optJSONArray("member_ids"));
                }
                break;
            case "remove_member":
                Member target = g.members.get(body.optLong("member_id"));
                refused = target == null ? "That user is not a member." : "owner".equals(target.role) || target.userId == user.id ? "This member cannot be removed."
                        : owner || admin && "member".equals(target.role) ? null : "Your role cannot remove this member.";
                if (refused == null) {
                    g.members.remove(target.userId);
                }
                break;
            case "set_admins":
                refused = owner ? null : "Only the owner can choose admins.";
                JSONArray ids = body.optJSONArray("admin_ids");
                for (Member m : refused == null ? g.members.values() : new ArrayList<Member>()) {
                    boolean chosen = false;
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        chosen |= ids.optLong(i) == m.userId;
                    }
                    m.role = "owner".equals(m.role) ? "owner" : chosen ? "admin" : "member";
                }
                break;
            case "transfer_owner":
                Member next = g.members.get(body.optLong("new_owner_id"));
                refused = !owner ? "Only the owner can transfer ownership." : next == null || next.userId == user.id ? "The new owner must be another member." : null;
                if (refused == null) {
                    g.members.get(user.id).role = "admin";
                    next.role = "owner";
                    g.ownerId = next.userId;
                }
                break;
            case "leave":
                refused = owner ? "Transfer ownership before leaving the group." : null;
                if (refused == null) {
                    g.members.remove(user.id);
                    syncGroup(g, before);
                    StandInServer.ok(ctx, new JSONObject().put("deleted", true));
                    return;
                }
                break;
            case "delete":
                refused = owner ? null : "Only the owner can delete this group.";
                if (refused == null) {
                    groups.remove(g.id);
                    broadcast(g, new JSONObject().put("type", "group_removed").put("group_id", g.id));
                    syncGroup(g, before);
                    StandInServer.ok(ctx, new JSONObject().put("deleted", true));
                    return;
                }
                break;
            default:
                refused = "Unknown group action.";
        }
        if (refused != null) {
            StandInServer.error(ctx, refused.startsWith("Only") || refused.startsWith("Members cannot") || refused.startsWith("Your role") ? 403 : 400, refused);
            return;
        }
        syncGroup(g, before);
        StandInServer.ok(ctx, new JSONObject().put("group", groupJson(g, user.id)).put("deleted", false));
    }

    // ---- socket ----

    /** The group and message a socket frame names, or null after answering group_error. */
    JSONObject socketMessage(StandInServer.Connection c, JSONObject frame, Group[] found) throws Exception {
        Group g = groups.get(frame.optString("group_id"));
        int id = frame.optInt("group_message_id", frame.optInt("message_id"));
        for (JSONObject m : g != null && g.members.containsKey(c.user.id) ? g.messages : new ArrayList<JSONObject>()) {
            if (m.optInt("id") == id) {
                found[0] = g;
                return m;
            }
        }
        c.send(new JSONObject().put("type", "group_error").put("group_id", frame.optString("group_id")).put("error", "Group message not found."));
        return null;
    }

    void fetchOlder(StandInServer.Connection c, JSONObject frame) throws Exception {
        Group g = groups.get(frame.optString("group_id"));
        if (g == null || !g.members.containsKey(c.user.id)) {
            c.send(new JSONObject().put("type", "group_error").put("group_id", frame.optString("group_id")).put("error", "Group not found."));
            return;
        }
        c.send(page(g, frame.optInt("before_id"), Math.max(1, Math.min(50, frame.optInt("limit", 20))))
                .put("type", "group_older_messages").put("group_id", g.id));
    }

    void unsend(StandInServer.Connection c, JSONObject frame) throws Exception {
        Group[] g = new Group[1];
        JSONObject m = socketMessage(c, frame, g);
        if (m == null) {
            return;
        }
        if (m.optLong("sender_id") != c.user.id) {
            c.send(new JSONObject().put("type", "group_error").put("group_id", g[0].id).put("error", "Only your own messages can be unsent."));
            return;
        }
        g[0].messages.remove(m);
        syncMessage(g[0], m, "delete");
        broadcast(g[0], new JSONObject().put("type", "group_message_unsent").put("group_id", g[0].id).put("message_id", m.optInt("id")));
    }

    void edit(StandInServer.Connection c, JSONObject frame) throws Exception {
        Group[] g = new Group[1];
        JSONObject m = socketMessage(c, frame, g);
        if (m != null && m.optLong("sender_id") == c.user.id && !frame.optString("text").trim().isEmpty()) {
            updated(g[0], m.put("content", frame.optString("text").trim()).put("edited", true));
        }
    }

    void react(StandInServer.Connection c, JSONObject frame) throws Exception {
        Group[] g = new Group[1];
        JSONObject m = socketMessage(c, frame, g);
        if (m != null) {
            m.getJSONArray("reactions").put(new JSONObject().put("reaction", frame.optString("reaction")).put("user_id", c.user.id));
            updated(g[0], m);
        }
    }

    void enhance(StandInServer.Connection c, JSONObject frame) throws Exception {
        Group[] g = new Group[1];
        JSONObject m = socketMessage(c, frame, g);
        JSONArray types = frame.optJSONArray("enhancement_types");
        for (int i = 0; m != null && types != null && i < types.length(); i++) {
            m.getJSONArray("enhancements").put(new JSONObject().put("enhancement_type", types.optString(i))
                    .put("content", "[" + types.optString(i) + "] " + m.optString("content")));
        }
        if (m != null) {
            updated(g[0], m);
        }
    }

    void languageVoice(StandInServer.Connection c, JSONObject frame) throws Exception {
        Group[] g = new Group[1];
        JSONObject m = socketMessage(c, frame, g);
        if (m != null) {
            String language = frame.optString("enhancement_type");
            JSONObject audio = m.getJSONObject("metadata").optJSONObject("enhancement_audio");
            audio = audio == null ? new JSONObject() : audio;
            audio.put(language, new JSONObject().put(frame.optString("voice_model"), s.keep(m.optInt("id") + "-" + language + ".wav", ChatRoutes.silence(300))));
            m.getJSONObject("metadata").put("enhancement_audio", audio);
            updated(g[0], m);
        }
    }

    void updated(Group g, JSONObject message) throws Exception {
        broadcast(g, new JSONObject().put("type", "group_message_updated").put("group_id", g.id).put("message", message));
        syncMessage(g, message, "upsert");
    }
}
