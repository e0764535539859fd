/*
 * The friends part's calls on the stand-in: friend requests and friendships, direct-message
 * threads with their messages, follows, blocks and profiles, kept in memory under /api/friends,
 * /api/social and /api/safety, and the DM and EchoTalk messages of the friends socket.
 */
package server;

import io.javalin.http.Context;
import io.javalin.http.UploadedFile;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

final class FriendsRoutes {

    static final class Request {
        final int id;
        final long from;
        final long to;
        String status = "pending";
        final String createdAt = Instant.now().toString();

        Request(int id, long from, long to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }
    }

    static final class Dm {
        final String id;
        final long a;
        final long b;
        final List<JSONObject> messages = new ArrayList<>();
        final Map<Long, Integer> unread = new ConcurrentHashMap<>();

        Dm(String id, long a, long b) {
            this.id = id;
            this.a = a;
            this.b = b;
        }

        long peer(long userId) {
            return userId == a ? b : a;
        }
    }

    /** One EchoTalk call: who invited, the hearing languages, the floor and the caption lines. */
    static final class Live {
        final long callId;
        final long inviter;
        final Map<Long, String> languages = new ConcurrentHashMap<>();
        final JSONArray lines = new JSONArray();
        final long startedAt = System.currentTimeMillis();
        boolean accepted;
        long floor;

        Live(long callId, long inviter) {
            this.callId = callId;
            this.inviter = inviter;
        }
    }

    final StandInServer s;
    final Map<Integer, Request> requests = new ConcurrentHashMap<>();
    final Map<Long, Set<Long>> friends = new ConcurrentHashMap<>();
    final Map<Long, Set<Long>> following = new ConcurrentHashMap<>();
    final Map<Long, Set<Long>> blocks = new ConcurrentHashMap<>();
    final Map<String, Dm> dms = new ConcurrentHashMap<>();
    final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();
    final Map<String, Live> live = new ConcurrentHashMap<>();
    final Map<Long, JSONObject> calls = new ConcurrentHashMap<>();

    /** The one instance, for the games part's rooms and rounds. */
    static FriendsRoutes current;

    private FriendsRoutes(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        FriendsRoutes r = new FriendsRoutes(s);
        current = r;
        s.app.get("/api/friends/list", r::list);
        s.app.get("/api/friends/requests", r::requests);
        s.app.post("/api/friends/request", r::request);
        s.app.post("/api/friends/accept", ctx -> r.answer(ctx, "accept"));
        s.app.post("/api/friends/reject", ctx -> r.answer(ctx, "reject"));
        s.app.post("/api/friends/cancel", ctx -> r.answer(ctx, "cancel"));
        s.app.get("/api/friends/dm/open", r::open);
        s.app.post("/api/friends/dm/send", r::send);
        s.app.post("/api/friends/dm/image", r::image);
        s.app.post("/api/friends/dm/voice/transcribe", r::transcribe);
        s.app.post("/api/friends/dm/voice/send", r::voice);
        s.app.get("/api/friends/dm/live/transcript", r::transcript);
        s.app.get("/api/social/profile", r::profile);
        s.app.post("/api/social/follow", ctx -> r.follow(ctx, true));
        s.app.post("/api/social/unfollow", ctx -> r.follow(ctx, false));
        s.app.get("/api/safety/blocks", r::blocked);
        s.app.post("/api/safety/blocks", r::block);
        s.app.delete("/api/safety/blocks", r::unblock);
        s.socketHandlers.put("dm_send", r::socketSend);
        s.socketHandlers.put("dm_unsend", r::unsend);
        s.socketHandlers.put("dm_edit", r::edit);
        s.socketHandlers.put("dm_react", r::react);
        s.socketHandlers.put("dm_fetch_older", r::older);
        s.socketHandlers.put("dm_refetch_enhancements", r::enhance);
        s.socketHandlers.put("dm_live_invite", r::liveInvite);
        s.socketHandlers.put("dm_live_floor", r::liveFloor);
        s.socketHandlers.put("dm_live_partial", r::livePartial);
    }

    static Set<Long> of(Map<Long, Set<Long>> map, long userId) {
        return map.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
    }

    boolean blockedEither(long a, long b) {
        return of(blocks, a).contains(b) || of(blocks, b).contains(a);
    }

    JSONObject person(StandInServer.User u) throws Exception {
        return new JSONObject().put("id", u.id).put("username", u.username).put("avatar_url", u.avatarUrl).put("avatar_seed", (int) (u.id % 12))
                .put("first_name", u.firstName).put("last_name", u.lastName).put("display_name", (u.firstName + " " + u.lastName).trim());
    }

    Dm dmFor(long a, long b) {
        String id = "dm-" + Math.min(a, b) + "-" + Math.max(a, b);
        return dms.computeIfAbsent(id, k -> new Dm(k, Math.min(a, b), Math.max(a, b)));
    }

    /** The user's DM thread with a friend, or null after an error answer. */
    Dm member(Context ctx, StandInServer.User user, String dmId) {
        Dm dm = dms.get(dmId == null ? "" : dmId.trim());
        if (dm == null || (dm.a != user.id && dm.b != user.id)) {
            StandInServer.error(ctx, 404, "DM thread not found.");
            return null;
        }
        if (!of(friends, user.id).contains(dm.peer(user.id)) || blockedEither(dm.a, dm.b)) {
            StandInServer.error(ctx, 403, "You can only message friends.");
            return null;
        }
        return dm;
    }

    void list(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONArray list = new JSONArray();
        for (long id : of(friends, user.id)) {
            StandInServer.User f = s.usersById.get(id);
            Dm dm = dmFor(user.id, id);
            String last = dm.messages.isEmpty() ? "" : dm.messages.get(dm.messages.size() - 1).optString("created_at");
            list.put(person(f).put("online", s.online(id)).put("unread_count", dm.unread.getOrDefault(user.id, 0)).put("is_ai", false).put("last_message_at", last));
        }
        StandInServer.ok(ctx, new JSONObject().put("friends", list));
    }

    void requests(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONArray incoming = new JSONArray();
        JSONArray outgoing = new JSONArray();
        for (Request r : requests.values()) {
            if (!"pending".equals(r.status)) continue;
            if (r.to == user.id) incoming.put(new JSONObject().put("request_id", r.id).put("from_username", s.usersById.get(r.from).username).put("created_at", r.createdAt));
            if (r.from == user.id) outgoing.put(new JSONObject().put("request_id", r.id).put("to_username", s.usersById.get(r.to).username).put("created_at", r.createdAt));
        }
        StandInServer.ok(ctx, new JSONObject().put("incoming", incoming).put("outgoing", outgoing));
    }

    void request(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        StandInServer.User target = s.usersByName.get(StandInServer.body(ctx).optString("username").trim().replaceFirst("^@", "").toLowerCase());
        if (target == null || target.id == user.id) {
            StandInServer.error(ctx, target == null ? 404 : 400, target == null ? "No user has that username." : "You cannot add yourself.");
            return;
        }
        if (blockedEither(user.id, target.id)) {
            StandInServer.error(ctx, 403, "You cannot send a friend request to this user.");
            return;
        }
        if (of(friends, user.id).contains(target.id)) {
            StandInServer.error(ctx, 400, "You are already friends.");
            return;
        }
        Request mine = null;
        for (Request r : requests.values()) {
            if (r.from == target.id && r.to == user.id && "pending".equals(r.status)) {
                befriend(r);
                StandInServer.ok(ctx, new JSONObject().put("auto_accepted", true));
                return;
            }
            if (r.from == user.id && r.to == target.id) mine = r;
        }
        JSONObject answer = new JSONObject();
        if (mine != null && "pending".equals(mine.status)) {
            answer.put("already_pending", true);
        } else if (mine != null) {
            mine.status = "pending";
            answer.put("reactivated", true);
        } else {
            mine = new Request((int) s.ids.incrementAndGet(), user.id, target.id);
            requests.put(mine.id, mine);
        }
        s.sendTo(target.id, new JSONObject().put("type", "friend_request").put("request_id", mine.id));
        InvitesRoutes.notify(target.id, "friend_request", user, new JSONObject().put("friend_id", user.id));
        StandInServer.ok(ctx, answer);
    }

    void befriend(Request r) throws Exception {
        r.status = "accepted";
        of(friends, r.from).add(r.to);
        of(friends, r.to).add(r.from);
        dmFor(r.from, r.to);
        s.sendTo(r.from, new JSONObject().put("type", "friend_update"));
        s.sendTo(r.to, new JSONObject().put("type", "friend_update"));
    }

    void answer(Context ctx, String action) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        Request r = requests.get(StandInServer.body(ctx).optInt("request_id", 0));
        if (r == null || !"pending".equals(r.status) || ("cancel".equals(action) ? r.from : r.to) != user.id) {
            StandInServer.error(ctx, 404, "Friend request not found.");
            return;
        }
        if ("accept".equals(action)) {
            befriend(r);
        } else {
            r.status = "reject".equals(action) ? "rejected" : "canceled";
            s.sendTo(r.from == user.id ? r.to : r.from, new JSONObject().put("type", "friend_update"));
        }
        StandInServer.ok(ctx, new JSONObject());
    }

    void open(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        String name = ctx.queryParam("friend_username");
        StandInServer.User friend = ctx.queryParam("friend_id") != null ? s.usersById.get(Long.parseLong(ctx.queryParam("friend_id")))
                : s.usersByName.get(name == null ? "" : name.toLowerCase());
        if (friend == null || !of(friends, user.id).contains(friend.id) || blockedEither(user.id, friend.id)) {
            StandInServer.error(ctx, 403, "You can only message friends.");
            return;
        }
        Dm dm = dmFor(user.id, friend.id);
        dm.unread.put(user.id, 0);
        JSONObject page = page(dm, Integer.MAX_VALUE, 30);
        StandInServer.ok(ctx, page.put("dm_id", dm.id).put("friend_id", friend.id));
    }

    /** Up to limit messages older than beforeId, oldest first, with the id to ask before next. */
    JSONObject page(Dm dm, int beforeId, int limit) throws Exception {
        List<JSONObject> older = new ArrayList<>();
        for (JSONObject m : dm.messages) {
            if (m.getInt("id") < beforeId) older.add(m);
        }
        List<JSONObject> part = older.subList(Math.max(0, older.size() - limit), older.size());
        return new JSONObject().put("messages", new JSONArray(part)).put("has_more", older.size() > part.size())
                .put("next_before_id", part.isEmpty() ? 0 : part.get(0).getInt("id"));
    }

    JSONObject byClientId(Dm dm, String clientId) {
        for (JSONObject m : dm.messages) {
            if (!clientId.isEmpty() && clientId.equals(m.optString("client_message_id"))) return m;
        }
        return null;
    }

    /** Stores a message once per client id and delivers it to both sides. */
    JSONObject post(Dm dm, StandInServer.User user, String text, String type, JSONObject metadata, int quoteId, boolean liveMessage) throws Exception {
        String clientId = metadata.optString("client_message_id");
        JSONObject message = byClientId(dm, clientId);
        if (message != null) return message;
        message = new JSONObject().put("id", s.ids.incrementAndGet()).put("sender_id", user.id).put("content", text).put("message_type", type)
                .put("created_at", Instant.now().toString()).put("client_message_id", clientId).put("metadata", metadata)
                .put("reactions", new JSONArray()).put("enhancements", new JSONArray());
        for (JSONObject quoted : dm.messages) {
            if (quoteId > 0 && quoted.getInt("id") == quoteId) {
                message.put("quote", new JSONObject().put("id", quoteId).put("sender_id", quoted.get("sender_id")).put("content", quoted.optString("content")));
            }
        }
        dm.messages.add(message);
        long peer = dm.peer(user.id);
        JSONObject payload = new JSONObject().put("dm_id", dm.id).put("message_id", message.getInt("id"))
                .put("participants", new JSONArray().put(user.id).put(peer)).put("message", new JSONObject(message.toString()));
        FeedRoutes.current.events.add(new FeedRoutes.Event(new JSONObject().put("seq", FeedRoutes.seq.incrementAndGet()).put("scope", "dm").put("entity_type", "dm_message")
                .put("entity_id", String.valueOf(message.getInt("id"))).put("op", "upsert").put("payload", payload), Set.of(user.id, peer)));
        dm.unread.merge(peer, 1, Integer::sum);
        Live call = live.get(dm.id);
        if (liveMessage && call != null && call.accepted) {
            call.lines.put(new JSONObject().put("speaker", user.username).put("text", text).put("created_at", message.getString("created_at")));
        }
        JSONObject event = new JSONObject().put("type", "dm_message").put("dm_id", dm.id).put("message", message).put("live", liveMessage);
        s.sendTo(user.id, new JSONObject(event.toString()).put("friend_id", peer));
        s.sendTo(peer, new JSONObject(event.toString()).put("friend_id", user.id));
        return message;
    }

    void send(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject body = StandInServer.body(ctx);
        Dm dm = user == null ? null : member(ctx, user, body.optString("dm_id"));
        if (dm == null) return;
        if (body.optString("text").trim().isEmpty()) {
            StandInServer.error(ctx, 400, "Message text is required.");
            return;
        }
        JSONObject message = post(dm, user, body.optString("text").trim(), "text", new JSONObject().put("client_message_id", body.optString("client_message_id")), body.optInt("quote_message_id", 0), false);
        StandInServer.ok(ctx, new JSONObject().put("message", message));
    }

    void image(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Dm dm = user == null ? null : member(ctx, user, ctx.formParam("dm_id"));
        UploadedFile file = ctx.uploadedFile("image");
        if (dm == null) return;
        if (file == null || file.size() == 0) {
            StandInServer.error(ctx, 400, "An image is required.");
            return;
        }
        String clientId = String.valueOf(ctx.formParam("client_message_id"));
        JSONObject message = post(dm, user, "Image", "image", new JSONObject().put("client_message_id", clientId)
                .put("image_url", s.keep(s.ids.incrementAndGet() + "-image", file.content().readAllBytes())), 0, false);
        StandInServer.ok(ctx, new JSONObject().put("message", message));
    }

    void transcribe(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Dm dm = user == null ? null : member(ctx, user, ctx.formParam("dm_id"));
        UploadedFile file = ctx.uploadedFile("audio");
        if (dm == null) return;
        if (file == null || file.size() == 0) {
            StandInServer.error(ctx, 400, "A recording is required.");
            return;
        }
        String token = "up" + s.ids.incrementAndGet();
        JSONObject upload = new JSONObject().put("upload_token", token).put("transcript", "Voice message (" + file.size() + " bytes)")
                .put("language", "auto").put("audio_url", s.keep(token + "-audio", file.content().readAllBytes()));
        uploads.put(token, upload);
        JSONObject answer = new JSONObject(upload.toString());
        JSONObject sent = byClientId(dm, String.valueOf(ctx.formParam("client_message_id")));
        StandInServer.ok(ctx, sent == null ? answer : answer.put("message", sent));
    }

    void voice(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject body = StandInServer.body(ctx);
        Dm dm = user == null ? null : member(ctx, user, body.optString("dm_id"));
        if (dm == null) return;
        JSONObject upload = uploads.get(body.optString("upload_token"));
        if (body.optBoolean("cancel", false)) {
            uploads.remove(body.optString("upload_token"));
            StandInServer.ok(ctx, new JSONObject());
            return;
        }
        JSONObject message = byClientId(dm, body.optString("client_message_id"));
        if (message == null && upload == null) {
            StandInServer.error(ctx, 400, "Unknown upload token.");
            return;
        }
        if (message == null) {
            message = post(dm, user, body.optString("text", upload.optString("transcript")), "voice", new JSONObject().put("client_message_id", body.optString("client_message_id"))
                    .put("audio_url", upload.optString("audio_url")).put("language", body.optString("language", "auto")), 0, false);
        }
        StandInServer.ok(ctx, new JSONObject().put("message", message));
    }

    void transcript(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        String callId = ctx.queryParam("call_id");
        JSONObject call = callId == null ? null : calls.get(Long.parseLong(callId));
        JSONObject summary = call == null ? null : call.getJSONObject("summary");
        JSONArray visible = summary == null ? new JSONArray() : summary.getJSONArray("visible_to");
        boolean allowed = false;
        for (int i = 0; i < visible.length(); i++) {
            allowed |= visible.getLong(i) == user.id;
        }
        if (call == null || !summary.getString("dm_id").equals(ctx.queryParam("dm_id")) || !allowed) {
            StandInServer.error(ctx, 404, "This call has no transcript.");
            return;
        }
        StandInServer.ok(ctx, new JSONObject(call.toString()));
    }

    void profile(Context ctx) throws Exception {
        StandInServer.User viewer = s.requireUser(ctx);
        if (viewer == null) return;
        String name = ctx.queryParam("username");
        StandInServer.User user = ctx.queryParam("user_id") != null ? s.usersById.get(Long.parseLong(ctx.queryParam("user_id")))
                : s.usersByName.get(name == null ? "" : name.trim().toLowerCase());
        if (user == null) {
            StandInServer.error(ctx, 404, "Profile not found.");
            return;
        }
        List<Long> followers = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> e : following.entrySet()) {
            if (e.getValue().contains(user.id)) followers.add(e.getKey());
        }
        List<Long> follows = new ArrayList<>(of(following, user.id));
        JSONArray posts = FeedRoutes.current.postsOf(user.id, viewer);
        JSONObject answer = new JSONObject().put("user", person(user)).put("profile", new JSONObject().put("bio", ""))
                .put("counts", new JSONObject().put("posts", posts.length()).put("followers", followers.size()).put("following", follows.size()).put("lac_total", 0).put("lac_today", 0))
                .put("viewer", new JSONObject().put("id", viewer.id).put("following", of(following, viewer.id).contains(user.id)).put("is_friend", of(friends, viewer.id).contains(user.id)))
                .put("posts", posts);
        people(ctx, answer, "followers", followers);
        people(ctx, answer, "following", follows);
        StandInServer.ok(ctx, answer);
    }

    void people(Context ctx, JSONObject answer, String kind, List<Long> ids) throws Exception {
        int limit = ctx.queryParamAsClass(kind + "_limit", Integer.class).getOrDefault(6);
        int offset = ctx.queryParamAsClass(kind + "_offset", Integer.class).getOrDefault(0);
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(ids.size(), offset + limit); i++) {
            page.put(person(s.usersById.get(ids.get(i))));
        }
        answer.put(kind, page).put("has_more_" + kind, offset + limit < ids.size());
    }

    void follow(Context ctx, boolean follow) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        long target = StandInServer.body(ctx).optLong("user_id", 0);
        if (!s.usersById.containsKey(target) || target == user.id) {
            StandInServer.error(ctx, target == user.id ? 400 : 404, target == user.id ? "You cannot follow yourself." : "User not found.");
            return;
        }
        if (follow && blockedEither(user.id, target)) {
            StandInServer.error(ctx, 403, "You cannot follow this user.");
            return;
        }
        if (follow) of(following, user.id).add(target);
        else of(following, user.id).remove(target);
        StandInServer.ok(ctx, new JSONObject());
    }

    void blocked(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONArray list = new JSONArray();
        for (long id : new LinkedHashSet<>(of(blocks, user.id))) {
            list.put(new JSONObject().put("id", id).put("username", s.usersById.get(id).username));
        }
        StandInServer.ok(ctx, new JSONObject().put("blocked_users", list));
    }

    void block(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        long target = StandInServer.body(ctx).optLong("user_id", 0);
        if (!s.usersById.containsKey(target) || target == user.id) {
            StandInServer.error(ctx, 400, "A valid user is required.");
            return;
        }
        boolean duplicate = !of(blocks, user.id).add(target);
        of(friends, user.id).remove(target);
        of(friends, target).remove(user.id);
        of(following, user.id).remove(target);
        of(following, target).remove(user.id);
        for (Request r : requests.values()) {
            if ((r.from == user.id && r.to == target || r.from == target && r.to == user.id) && "pending".equals(r.status)) r.status = "canceled";
        }
        s.sendTo(target, new JSONObject().put("type", "friend_update"));
        StandInServer.ok(ctx, new JSONObject().put("blocked_user_id", target).put("duplicate", duplicate));
    }

    void unblock(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        long target = StandInServer.body(ctx).optLong("user_id", 0);
        of(blocks, user.id).remove(target);
        StandInServer.ok(ctx, new JSONObject().put("blocked_user_id", target));
    }

    // ---- friends socket ----

    /** The connection's DM thread, or null after a dm_error frame. */
    Dm socketDm(StandInServer.Connection c, JSONObject m) throws Exception {
        Dm dm = dms.get(m.optString("dm_id"));
        if (dm == null || (dm.a != c.user.id && dm.b != c.user.id) || !of(friends, c.user.id).contains(dm.peer(c.user.id)) || blockedEither(dm.a, dm.b)) {
            c.send(new JSONObject().put("type", "dm_error").put("dm_id", m.optString("dm_id")).put("client_message_id", m.optString("client_message_id"))
                    .put("error", "You can only message friends."));
            return null;
        }
        return dm;
    }

    JSONObject message(Dm dm, int id) {
        for (JSONObject m : dm.messages) {
            if (m.optInt("id") == id) return m;
        }
        return null;
    }

    void toBoth(Dm dm, JSONObject event) throws Exception {
        s.sendTo(dm.a, new JSONObject(event.toString()));
        s.sendTo(dm.b, new JSONObject(event.toString()));
    }

    void socketSend(StandInServer.Connection c, JSONObject m) throws Exception {
        Dm dm = socketDm(c, m);
        if (dm == null) return;
        if (m.optString("text").trim().isEmpty()) {
            c.send(new JSONObject().put("type", "dm_error").put("dm_id", dm.id).put("client_message_id", m.optString("client_message_id")).put("error", "Message text is required."));
            return;
        }
        post(dm, c.user, m.optString("text").trim(), "text", new JSONObject().put("client_message_id", m.optString("client_message_id"))
                .put("live_language", m.optString("live_language")), m.optInt("quote_message_id", 0), m.optBoolean("live", false));
    }

    void unsend(StandInServer.Connection c, JSONObject m) throws Exception {
        Dm dm = socketDm(c, m);
        JSONObject message = dm == null ? null : message(dm, m.optInt("message_id"));
        if (message == null || message.optLong("sender_id") != c.user.id) {
            c.send(new JSONObject().put("type", "dm_error").put("dm_id", m.optString("dm_id")).put("error", "Only your own messages can be unsent."));
            return;
        }
        dm.messages.remove(message);
        toBoth(dm, new JSONObject().put("type", "dm_unsent").put("dm_id", dm.id).put("message_id", message.getInt("id")));
    }

    void edit(StandInServer.Connection c, JSONObject m) throws Exception {
        Dm dm = socketDm(c, m);
        JSONObject message = dm == null ? null : message(dm, m.optInt("message_id"));
        if (message == null || message.optLong("sender_id") != c.user.id || m.optString("text").trim().isEmpty()) {
            c.send(new JSONObject().put("type", "dm_error").put("dm_id", m.optString("dm_id")).put("error", "Only your synced text messages can be edited."));
            return;
        }
        message.put("content", m.optString("text").trim()).getJSONObject("metadata").put("edited", true);
        toBoth(dm, new JSONObject().put("type", "dm_edited").put("dm_id", dm.id).put("message", message));
    }

    void react(StandInServer.Connection c, JSONObject m) throws Exception {
        Dm dm = socketDm(c, m);
        JSONObject message = dm == null ? null : message(dm, m.optInt("message_id"));
        if (message == null) return;
        JSONArray kept = new JSONArray();
        JSONArray reactions = message.getJSONArray("reactions");
        for (int i = 0; i < reactions.length(); i++) {
            JSONObject r = reactions.getJSONObject(i);
            if (r.optLong("user_id") != c.user.id || !r.optString("emoji").equals(m.optString("emoji"))) kept.put(r);
        }
        if (!m.optBoolean("remove", false)) kept.put(new JSONObject().put("emoji", m.optString("emoji")).put("user_id", c.user.id));
        message.put("reactions", kept);
        toBoth(dm, new JSONObject().put("type", "dm_reaction").put("dm_id", dm.id).put("message", message));
    }

    void older(StandInServer.Connection c, JSONObject m) throws Exception {
        Dm dm = socketDm(c, m);
        if (dm == null) return;
        int before = m.optInt("before_id", 0);
        c.send(page(dm, before > 0 ? before : Integer.MAX_VALUE, 30).put("type", "dm_older").put("dm_id", dm.id));
    }

    /** The stand-in has no translator: each asked language gets the message text back as its card. */
    void enhance(StandInServer.Connection c, JSONObject m) throws Exception {
        Dm dm = socketDm(c, m);
        JSONObject message = dm == null ? null : message(dm, m.optInt("message_id"));
        if (message == null) return;
        JSONArray cards = new JSONArray();
        JSONArray languages = m.optJSONArray("languages") == null ? new JSONArray() : m.optJSONArray("languages");
        for (int i = 0; i < languages.length(); i++) {
            cards.put(new JSONObject().put("language", languages.optString(i)).put("type", "translation").put("text", message.optString("content")));
        }
        message.put("enhancements", cards);
        c.send(new JSONObject().put("type", "dm_edited").put("dm_id", dm.id).put("message", message));
    }

    void liveInvite(StandInServer.Connection c, JSONObject m) throws Exception {
        Dm dm = socketDm(c, m);
        if (dm == null) return;
        String action = m.optString("action");
        long peer = dm.peer(c.user.id);
        Live call = live.get(dm.id);
        JSONObject event = new JSONObject().put("type", "dm_live_invite").put("action", action).put("dm_id", dm.id)
                .put("from_user_id", c.user.id).put("from_username", c.user.username).put("language", m.optString("language"));
        if ("invite".equals(action)) {
            call = new Live(s.ids.incrementAndGet(), c.user.id);
            call.languages.put(c.user.id, m.optString("language"));
            live.put(dm.id, call);
            s.sendTo(peer, event);
        } else if ("accept".equals(action) && call != null && call.inviter == peer) {
            call.accepted = true;
            call.languages.put(c.user.id, m.optString("language"));
            toBoth(dm, event);
        } else if (call != null) {
            live.remove(dm.id);
            toBoth(dm, event.put("action", call.accepted ? "end" : action));
            if (call.accepted) summarize(dm, call);
        }
    }

    /** A finished call leaves a summary card in the thread; its lines become the transcript. */
    void summarize(Dm dm, Live call) throws Exception {
        int seconds = (int) ((System.currentTimeMillis() - call.startedAt) / 1000);
        JSONObject summary = new JSONObject().put("call_id", call.callId).put("dm_id", dm.id).put("caller_id", call.inviter)
                .put("line_count", call.lines.length()).put("duration_seconds", seconds).put("title", "EchoTalk call")
                .put("summary", call.lines.length() + " lines in " + seconds + " s").put("highlights", new JSONArray()).put("action_items", new JSONArray())
                .put("visible_to", new JSONArray().put(dm.a).put(dm.b));
        calls.put(call.callId, new JSONObject().put("summary", summary).put("lines", call.lines));
        StandInServer.User inviter = s.usersById.get(call.inviter);
        post(dm, inviter, summary.getString("summary"), "call_summary", new JSONObject().put("client_message_id", "call-" + call.callId)
                .put("call_id", call.callId).put("title", "EchoTalk call"), 0, false);
    }

    void liveFloor(StandInServer.Connection c, JSONObject m) throws Exception {
        Dm dm = socketDm(c, m);
        Live call = dm == null ? null : live.get(dm.id);
        if (call == null || !call.accepted) return;
        String action = m.optString("action");
        if ("acquire".equals(action) && call.floor == 0) {
            call.floor = c.user.id;
        } else if ("release".equals(action) && call.floor == c.user.id) {
            call.floor = 0;
        } else {
            return;
        }
        toBoth(dm, new JSONObject().put("type", "dm_live_floor").put("dm_id", dm.id).put("holder_id", call.floor));
    }

    void livePartial(StandInServer.Connection c, JSONObject m) throws Exception {
        Dm dm = socketDm(c, m);
        if (dm == null || live.get(dm.id) == null) return;
        s.sendTo(dm.peer(c.user.id), new JSONObject().put("type", "dm_live_partial").put("dm_id", dm.id).put("from_user_id", c.user.id).put("text", m.optString("text")));
    }
}
