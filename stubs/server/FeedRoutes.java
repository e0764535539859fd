/*
 * The posts part's calls on the stand-in: the timeline per feed, posts with their media, likes,
 * favorites, shares, quotes, visibility and deletion, comments with replies and likes, voices,
 * enhancements and link previews computed from what is sent (nothing is fetched from the
 * internet), reports, the native delta sync, and the post and comment socket events. Posts,
 * comments and likes are kept in memory; game posts shared by the games part join the timeline.
 */
package server;

import io.javalin.http.Context;
import io.javalin.http.UploadedFile;
import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

final class FeedRoutes {

    static final Set<String> REPORT_TYPES = Set.of("post", "comment", "user", "dm_message", "group_message", "ai_message");
    static final Set<String> REPORT_REASONS = Set.of("spam", "harassment", "hate", "sexual", "violence", "misinformation", "privacy", "other");
    /** The delta sync's sequence; device registration answers it as current_seq. */
    static final AtomicLong seq = new AtomicLong();
    static FeedRoutes current;

    final StandInServer s;
    final Map<Integer, JSONObject> posts = new ConcurrentHashMap<>();
    final Map<Integer, JSONObject> comments = new ConcurrentHashMap<>();
    /** Who liked, favorited or shared a post ("like:12") or liked a comment ("comment:40"). */
    final Map<String, Set<Long>> marks = new ConcurrentHashMap<>();
    /** Posts and comments by "user:client request id", so a replay is stored once. */
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    final Map<String, JSONObject> reports = new ConcurrentHashMap<>();
    /** Delta events, each with the users who may read it. */
    final List<Event> events = new CopyOnWriteArrayList<>();
    /** Users for whom the feed and sync calls fail as if offline (POST /stand-in/feed/offline). */
    final Set<Long> offline = ConcurrentHashMap.newKeySet();

    record Event(JSONObject json, Set<Long> audience) {
    }

    private FeedRoutes(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        FeedRoutes r = new FeedRoutes(s);
        current = r;
        s.app.get("/api/social/timeline", r::timeline);
        s.app.get("/api/social/post", r::post);
        s.app.get("/api/social/posts", r::posts);
        s.app.post("/api/social/post", r::create);
        s.app.post("/api/social/post/like", ctx -> r.mark(ctx, "like"));
        s.app.post("/api/social/post/favorite", ctx -> r.mark(ctx, "favorite"));
        s.app.post("/api/social/post/share", ctx -> r.mark(ctx, "share"));
        s.app.post("/api/social/post/forward", r::forward);
        s.app.post("/api/social/post/visibility", r::visibility);
        s.app.post("/api/social/post/delete", r::delete);
        s.app.post("/api/social/post/tts", ctx -> r.tts(ctx, "post"));
        s.app.post("/api/social/comment/tts", ctx -> r.tts(ctx, "comment"));
        s.app.post("/api/social/transcribe", r::transcribe);
        s.app.get("/api/social/comments", r::comments);
        s.app.get("/api/social/comment/replies", r::replies);
        s.app.get("/api/social/comment/enhancements", r::commentEnhancements);
        s.app.post("/api/social/comment", r::comment);
        s.app.post("/api/social/comment/edit", r::editComment);
        s.app.post("/api/social/comment/delete", r::deleteComment);
        s.app.post("/api/social/comment/like", r::likeComment);
        s.app.post("/api/enhance/preview", r::enhance);
        s.app.get("/api/link/preview", r::linkPreview);
        s.app.post("/api/safety/report", r::report);
        s.app.get("/api/native/sync/delta", r::delta);
        for (String path : new String[] {"/api/social/*", "/api/native/*"}) {
            s.app.before(path, ctx -> {
                StandInServer.User user = s.userFor(StandInServer.sessionId(ctx));
                if (user != null && r.offline.contains(user.id)) {
                    ctx.skipRemainingHandlers();
                    StandInServer.error(ctx, 503, "Service unavailable.");
                }
            });
        }
        s.app.post("/stand-in/feed/offline", ctx -> {
            StandInServer.User user = s.requireUser(ctx);
            if (user != null) {
                if (StandInServer.body(ctx).optBoolean("offline")) r.offline.add(user.id);
                else r.offline.remove(user.id);
                StandInServer.ok(ctx, new JSONObject());
            }
        });
    }

    // ---- who sees what ----

    boolean friends(long a, long b) {
        return FriendsRoutes.of(FriendsRoutes.current.friends, a).contains(b);
    }

    boolean follows(long a, long b) {
        return FriendsRoutes.of(FriendsRoutes.current.following, a).contains(b);
    }

    boolean visible(JSONObject post, long viewer) {
        long owner = post.optLong("user_id");
        if (owner == viewer) return true;
        if (viewer > 0 && FriendsRoutes.current.blockedEither(owner, viewer)) return false;
        String visibility = post.optString("visibility", "public");
        return "public".equals(visibility) || "friends".equals(visibility) && friends(viewer, owner);
    }

    /** The shown post of an id, or null after answering 404. */
    JSONObject visiblePost(Context ctx, int id, long viewer) {
        adoptGamePosts();
        JSONObject post = posts.get(id);
        if (post == null || !visible(post, viewer)) {
            StandInServer.error(ctx, 404, "Post not found.");
            return null;
        }
        return post;
    }

    void adoptGamePosts() {
        for (JSONObject post : GamesRoutes.current.posts) {
            posts.putIfAbsent(post.optInt("id"), post);
        }
    }

    static long viewer(StandInServer.User user) {
        return user == null ? 0 : user.id;
    }

    Set<Long> marks(String key) {
        return marks.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
    }

    static String relative(String createdAt) {
        long minutes = (System.currentTimeMillis() - Instant.parse(createdAt).toEpochMilli()) / 60000;
        return minutes < 1 ? "just now" : minutes < 60 ? minutes + " min ago" : minutes / 60 + " h ago";
    }

    static List<String> languages(StandInServer.User user) {
        JSONArray chosen = user == null ? null : user.settings.optJSONArray("enhancement_languages");
        List<String> list = new ArrayList<>();
        for (int i = 0; chosen != null && i < chosen.length(); i++) list.add(chosen.optString(i));
        if (list.isEmpty()) list.add("ja");
        return list;
    }

    // ---- JSON of posts and comments ----

    JSONObject json(JSONObject post, StandInServer.User user) throws Exception {
        long viewer = viewer(user);
        int id = post.getInt("id");
        long owner = post.optLong("user_id");
        StandInServer.User author = s.usersById.get(owner);
        int commentCount = 0;
        JSONObject top = null;
        for (JSONObject c : comments.values()) {
            if (c.getInt("post_id") != id) continue;
            commentCount++;
            if (c.optInt("parent_comment_id") == 0 && (top == null || marks("comment:" + c.getInt("id")).size() > marks("comment:" + top.getInt("id")).size())) top = c;
        }
        JSONObject quoted = posts.get(post.optInt("quote_post_id"));
        int forwards = 0;
        for (JSONObject p : posts.values()) forwards += p.optInt("quote_post_id") == id ? 1 : 0;
        boolean following = follows(viewer, owner);
        JSONObject out = new JSONObject(post.toString())
                .put("username", author == null ? post.optString("username") : author.username)
                .put("author_username", author == null ? post.optString("username") : author.username)
                .put("relative_time", relative(post.getString("created_at")))
                .put("avatar_url", author == null ? "" : author.avatarUrl).put("avatar_seed", (int) (owner % 12))
                .put("following", following).put("is_follow_direct", following).put("is_following", following)
                .put("is_friend", friends(viewer, owner))
                .put("likes", marks("like:" + id).size()).put("favorites", marks("favorite:" + id).size()).put("shares", marks("share:" + id).size())
                .put("liked", marks("like:" + id).contains(viewer)).put("favorited", marks("favorite:" + id).contains(viewer))
                .put("shared", marks("share:" + id).contains(viewer)).put("forwards", forwards).put("forwarded", false)
                .put("comment_count", commentCount)
                .put("enhancement_languages", new JSONArray(languages(user)))
                .put("enhancement_auto_fetch", user != null && user.settings.optBoolean("enhancement_auto_fetch", false));
        if (!out.has("enhancements")) out.put("enhancements", new JSONArray());
        if (top != null) out.put("top_comment", comment(top, viewer));
        if (quoted != null && visible(quoted, viewer)) out.put("quote", quote(quoted));
        return out;
    }

    JSONObject quote(JSONObject post) throws Exception {
        return new JSONObject().put("id", post.getInt("id")).put("user_id", post.optLong("user_id")).put("username", post.optString("username"))
                .put("content", post.optString("content")).put("created_at", post.optString("created_at")).put("media", post.optJSONArray("media"));
    }

    JSONObject comment(JSONObject c, long viewer) throws Exception {
        int id = c.getInt("id");
        int replies = 0;
        for (JSONObject other : comments.values()) replies += other.optInt("parent_comment_id") == id ? 1 : 0;
        StandInServer.User author = s.usersById.get(c.getLong("user_id"));
        return new JSONObject(c.toString()).put("username", author == null ? "" : author.username)
                .put("parent_comment_id", c.optInt("parent_comment_id") == 0 ? JSONObject.NULL : c.get("parent_comment_id"))
                .put("relative_time", relative(c.getString("created_at"))).put("avatar_url", author == null ? "" : author.avatarUrl)
                .put("avatar_seed", (int) (c.getLong("user_id") % 12)).put("likes", marks("comment:" + id).size())
                .put("liked", marks("comment:" + id).contains(viewer)).put("reply_count", replies);
    }

    int commentCount(int postId) {
        int count = 0;
        for (JSONObject c : comments.values()) count += c.optInt("post_id") == postId ? 1 : 0;
        return count;
    }

    // ---- timeline and posts ----

    /** Posts of a feed, newest first: plaza is every public post, friends and following the people's. */
    void timeline(Context ctx) throws Exception {
        StandInServer.User user = s.userFor(StandInServer.sessionId(ctx));
        String feed = ctx.queryParamAsClass("feed", String.class).getOrDefault("plaza");
        feed = "friends".equals(feed) || "following".equals(feed) ? feed : "plaza";
        if (!"plaza".equals(feed) && user == null) {
            StandInServer.error(ctx, 401, "Not signed in.");
            return;
        }
        long viewer = viewer(user);
        int limit = Math.max(1, Math.min(50, ctx.queryParamAsClass("limit", Integer.class).getOrDefault(20)));
        int offset = Math.max(0, ctx.queryParamAsClass("offset", Integer.class).getOrDefault(0));
        adoptGamePosts();
        List<Integer> ids = new ArrayList<>(posts.keySet());
        ids.sort(Collections.reverseOrder());
        List<JSONObject> shown = new ArrayList<>();
        for (int id : ids) {
            JSONObject post = posts.get(id);
            long owner = post.optLong("user_id");
            boolean inFeed = "plaza".equals(feed) ? "public".equals(post.optString("visibility", "public")) || owner == viewer
                    : owner == viewer || ("friends".equals(feed) ? friends(viewer, owner) : follows(viewer, owner));
            if (inFeed && visible(post, viewer)) shown.add(post);
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(shown.size(), offset + limit); i++) page.put(json(shown.get(i), user));
        StandInServer.ok(ctx, new JSONObject().put("posts", page).put("total", shown.size()).put("limit", limit).put("offset", offset).put("feed", feed));
    }

    void post(Context ctx) throws Exception {
        StandInServer.User user = s.userFor(StandInServer.sessionId(ctx));
        JSONObject post = visiblePost(ctx, ctx.queryParamAsClass("post_id", Integer.class).getOrDefault(0), viewer(user));
        if (post != null) StandInServer.ok(ctx, new JSONObject().put("post", json(post, user)));
    }

    void posts(Context ctx) throws Exception {
        StandInServer.User user = s.userFor(StandInServer.sessionId(ctx));
        adoptGamePosts();
        JSONArray found = new JSONArray();
        JSONArray missing = new JSONArray();
        for (String raw : String.valueOf(ctx.queryParam("post_ids")).split(",")) {
            int id = raw.trim().matches("\\d{1,9}") ? Integer.parseInt(raw.trim()) : 0;
            JSONObject post = posts.get(id);
            if (id <= 0) continue;
            if (post != null && visible(post, viewer(user))) found.put(json(post, user));
            else missing.put(id);
        }
        StandInServer.ok(ctx, new JSONObject().put("posts", found).put("missing", missing));
    }

    /** A post from the composer or the outbox (multipart): text, visibility, quote, link preview, image and voice notes. */
    void create(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        String content = String.valueOf(ctx.formParamAsClass("content", String.class).getOrDefault("")).trim();
        String visibility = ctx.formParamAsClass("visibility", String.class).getOrDefault("public");
        String clientId = ctx.formParamAsClass("client_request_id", String.class).getOrDefault("");
        int quoteId = Integer.parseInt(ctx.formParamAsClass("quote_post_id", String.class).getOrDefault("0"));
        Integer known = clientId.isEmpty() ? null : requests.get(user.id + ":" + clientId);
        if (known != null && posts.containsKey(known)) {
            StandInServer.ok(ctx, new JSONObject().put("post", json(posts.get(known), user)).put("duplicate", true));
            return;
        }
        if (content.split("\\s+").length > 140) {
            StandInServer.error(ctx, 400, "Posts are limited to 140 words.");
            return;
        }
        if (quoteId > 0 && (!posts.containsKey(quoteId) || !visible(posts.get(quoteId), user.id))) {
            StandInServer.error(ctx, 404, "Quoted post is not available.");
            return;
        }
        int id = (int) s.ids.incrementAndGet();
        JSONArray files = new JSONArray();
        for (Map.Entry<String, List<UploadedFile>> entry : ctx.uploadedFileMap().entrySet()) {
            for (UploadedFile file : entry.getValue()) {
                String name = id + "-" + entry.getKey();
                files.put(new JSONObject().put("kind", entry.getKey().startsWith("audio") ? "audio" : "image").put("file_path", s.keep(name, file.content().readAllBytes()))
                        .put("mime_type", file.contentType()).put("file_size", file.size()));
            }
        }
        if (content.isEmpty() && files.length() == 0 && quoteId == 0) {
            StandInServer.error(ctx, 400, "Write something before posting.");
            return;
        }
        JSONObject post = new JSONObject().put("id", id).put("user_id", user.id).put("username", user.username).put("content", content)
                .put("created_at", Instant.now().toString()).put("media", files).put("quote_post_id", quoteId)
                .put("visibility", "friends".equals(visibility) || "private".equals(visibility) ? visibility : "public");
        String preview = ctx.formParam("link_preview");
        if (preview != null && !preview.isBlank()) post.put("link_preview", new JSONObject(preview));
        posts.put(id, post);
        if (!clientId.isEmpty()) requests.put(user.id + ":" + clientId, id);
        event(post, "post", String.valueOf(id), "upsert", new JSONObject().put("post_id", id));
        GamesRoutes.current.receipts.computeIfAbsent(user.id, k -> new JSONArray()).put(new JSONObject().put("version", 1).put("asset", "echomind.local-lac.v1")
                .put("receipt_id", "post-" + id).put("source_kind", "post").put("source_message_id", String.valueOf(id))
                .put("awarded_day_utc", LocalDate.now(ZoneOffset.UTC).toString()).put("points", 5));
        StandInServer.ok(ctx, new JSONObject().put("post", json(post, user)).put("duplicate", false));
    }

    /** Like and favorite turn on and off; a share is counted once per person. */
    void mark(Context ctx, String kind) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject post = user == null ? null : visiblePost(ctx, StandInServer.body(ctx).optInt("post_id"), user.id);
        if (post == null) return;
        int id = post.getInt("id");
        Set<Long> set = marks(kind + ":" + id);
        if (!set.add(user.id) && !"share".equals(kind)) set.remove(user.id);
        JSONObject counts = new JSONObject().put("post_id", id).put("likes", marks("like:" + id).size()).put("favorites", marks("favorite:" + id).size())
                .put("shares", marks("share:" + id).size());
        event(post, "post", String.valueOf(id), "upsert", counts);
        StandInServer.ok(ctx, new JSONObject(counts.toString()).put("liked", marks("like:" + id).contains(user.id))
                .put("favorited", marks("favorite:" + id).contains(user.id)).put("shared", marks("share:" + id).contains(user.id)));
    }

    void forward(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject post = user == null ? null : visiblePost(ctx, StandInServer.body(ctx).optInt("post_id"), user.id);
        if (post != null) StandInServer.ok(ctx, new JSONObject().put("post", quote(post)));
    }

    /** A post or comment the user made, or null after answering 403 (null stays null). */
    static JSONObject owned(Context ctx, StandInServer.User user, JSONObject item, String refusal) {
        if (item != null && item.optLong("user_id") != user.id) {
            StandInServer.error(ctx, 403, refusal);
            return null;
        }
        return item;
    }

    void visibility(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject body = StandInServer.body(ctx);
        JSONObject post = owned(ctx, user, user == null ? null : visiblePost(ctx, body.optInt("post_id"), user.id), "Only the owner can change visibility.");
        if (post == null) return;
        String visibility = body.optString("visibility");
        if (!"public".equals(visibility) && !"friends".equals(visibility) && !"private".equals(visibility)) {
            StandInServer.error(ctx, 400, "Unknown visibility.");
            return;
        }
        Set<Long> before = audience(post);
        post.put("visibility", visibility);
        before.addAll(audience(post));
        int id = post.getInt("id");
        JSONObject frame = new JSONObject().put("type", "post_visibility").put("post_id", id).put("visibility", visibility);
        for (long userId : before) s.sendTo(userId, frame);
        event(post, "post", String.valueOf(id), "invalidate", new JSONObject().put("post_id", id).put("visibility", visibility));
        StandInServer.ok(ctx, new JSONObject().put("post_id", id).put("visibility", visibility));
    }

    void delete(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject post = owned(ctx, user, user == null ? null : visiblePost(ctx, StandInServer.body(ctx).optInt("post_id"), user.id), "Only the owner can delete this post.");
        if (post == null) return;
        int id = post.getInt("id");
        Set<Long> audience = audience(post);
        event(post, "post", String.valueOf(id), "delete", new JSONObject().put("post_id", id));
        posts.remove(id);
        comments.values().removeIf(c -> c.optInt("post_id") == id);
        GamesRoutes.current.posts.removeIf(p -> p.optInt("id") == id);
        for (long userId : audience) s.sendTo(userId, new JSONObject().put("type", "post_deleted").put("post_id", id));
        StandInServer.ok(ctx, new JSONObject().put("post_id", id));
    }

    /** A voice for a post or a comment: its address, from the id, language and voice model. */
    void tts(Context ctx, String kind) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject body = StandInServer.body(ctx);
        if (user == null) return;
        int id = body.optInt(kind + "_id");
        if ("post".equals(kind) ? visiblePost(ctx, id, user.id) == null : visibleComment(ctx, id, user.id) == null) return;
        String language = body.optString("language").isEmpty() ? "original" : body.optString("language");
        String name = kind + "-" + id + "-" + language + "-" + body.optString("voice_model", "default") + ".wav";
        StandInServer.ok(ctx, new JSONObject().put("url", "http://localhost:" + s.app.port() + s.keep(name, ChatRoutes.silence(300))));
    }

    /** A voice note's transcript; the stand-in names the clip, it does not hear it. */
    void transcribe(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        UploadedFile file = ctx.uploadedFile("audio");
        if (file == null || file.size() == 0) {
            StandInServer.error(ctx, 400, "Audio is required.");
            return;
        }
        StandInServer.ok(ctx, new JSONObject().put("text", "Voice note of " + file.size() + " bytes").put("language", "en"));
    }

    // ---- comments ----

    void comments(Context ctx) throws Exception {
        StandInServer.User user = s.userFor(StandInServer.sessionId(ctx));
        int postId = ctx.queryParamAsClass("post_id", Integer.class).getOrDefault(0);
        if (visiblePost(ctx, postId, viewer(user)) == null) return;
        int limit = Math.max(1, ctx.queryParamAsClass("limit", Integer.class).getOrDefault(20));
        int offset = Math.max(0, ctx.queryParamAsClass("offset", Integer.class).getOrDefault(0));
        List<JSONObject> top = thread(postId, 0);
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(top.size(), offset + limit); i++) page.put(comment(top.get(i), viewer(user)));
        StandInServer.ok(ctx, new JSONObject().put("comments", page).put("total", top.size()).put("offset", offset).put("limit", limit));
    }

    /** Comments of a post under one parent (0: top level), oldest first. */
    List<JSONObject> thread(int postId, int parent) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : comments.values()) {
            if (c.optInt("post_id") == postId && c.optInt("parent_comment_id") == parent) list.add(c);
        }
        list.sort((a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
        return list;
    }

    /** A comment of a post the user sees, or null after answering 404. */
    JSONObject visibleComment(Context ctx, int id, long viewer) {
        JSONObject c = comments.get(id);
        if (c == null) {
            StandInServer.error(ctx, 404, "Comment not found.");
            return null;
        }
        return visiblePost(ctx, c.optInt("post_id"), viewer) == null ? null : c;
    }

    void replies(Context ctx) throws Exception {
        StandInServer.User user = s.userFor(StandInServer.sessionId(ctx));
        JSONObject c = visibleComment(ctx, ctx.queryParamAsClass("comment_id", Integer.class).getOrDefault(0), viewer(user));
        if (c == null) return;
        JSONArray list = new JSONArray();
        for (JSONObject reply : thread(c.getInt("post_id"), c.getInt("id"))) list.put(comment(reply, viewer(user)));
        StandInServer.ok(ctx, new JSONObject().put("replies", list));
    }

    void commentEnhancements(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject c = user == null ? null : visibleComment(ctx, ctx.queryParamAsClass("comment_id", Integer.class).getOrDefault(0), user.id);
        if (c == null) return;
        JSONArray results = new JSONArray();
        for (String language : languages(user)) results.put(enhancement(language, c.getString("content")));
        c.put("enhancements", results);
        StandInServer.ok(ctx, new JSONObject().put("results", results));
    }

    void comment(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject body = StandInServer.body(ctx);
        JSONObject post = user == null ? null : visiblePost(ctx, body.optInt("post_id"), user.id);
        if (post == null) return;
        int postId = post.getInt("id");
        String content = body.optString("content").trim();
        int parent = body.optInt("parent_comment_id", 0);
        String clientId = body.optString("client_request_id");
        Integer known = clientId.isEmpty() ? null : requests.get(user.id + ":" + clientId);
        if (known != null && comments.containsKey(known)) {
            StandInServer.ok(ctx, new JSONObject().put("comment_id", known).put("comment", comment(comments.get(known), user.id)).put("post_id", postId)
                    .put("comments", commentCount(postId)).put("duplicate", true));
            return;
        }
        if (content.isEmpty() || content.length() > 2000) {
            StandInServer.error(ctx, 400, content.isEmpty() ? "Write a comment before sending." : "Comments are limited to 2000 characters.");
            return;
        }
        if (parent > 0 && (!comments.containsKey(parent) || comments.get(parent).getInt("post_id") != postId)) {
            StandInServer.error(ctx, 404, "The comment to reply to is gone.");
            return;
        }
        int id = (int) s.ids.incrementAndGet();
        JSONObject c = new JSONObject().put("id", id).put("post_id", postId).put("parent_comment_id", parent).put("user_id", user.id)
                .put("content", content).put("created_at", Instant.now().toString()).put("enhancements", new JSONArray());
        comments.put(id, c);
        if (!clientId.isEmpty()) requests.put(user.id + ":" + clientId, id);
        JSONObject shown = comment(c, user.id);
        commentsUpdated(post, "created", new JSONObject().put("comment", shown).put("comment_id", id), user.id);
        StandInServer.ok(ctx, new JSONObject().put("comment_id", id).put("comment", shown).put("post_id", postId).put("comments", commentCount(postId)).put("duplicate", false));
    }

    void editComment(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject body = StandInServer.body(ctx);
        JSONObject c = owned(ctx, user, user == null ? null : visibleComment(ctx, body.optInt("comment_id"), user.id), "Only the comment owner can edit it.");
        if (c == null) return;
        String content = body.optString("content").trim();
        if (content.isEmpty()) {
            StandInServer.error(ctx, 400, "Comment cannot be empty.");
            return;
        }
        c.put("content", content).put("enhancements", new JSONArray());
        JSONObject shown = comment(c, user.id);
        commentsUpdated(posts.get(c.getInt("post_id")), "edited", new JSONObject().put("comment", shown).put("comment_id", c.getInt("id")), user.id);
        StandInServer.ok(ctx, new JSONObject().put("post_id", c.getInt("post_id")).put("comment", shown));
    }

    /** A comment goes with its replies. */
    void deleteComment(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject c = owned(ctx, user, user == null ? null : visibleComment(ctx, StandInServer.body(ctx).optInt("comment_id"), user.id), "Only the comment owner can delete it.");
        if (c == null) return;
        int postId = c.getInt("post_id");
        JSONArray deleted = new JSONArray().put(c.getInt("id"));
        for (JSONObject reply : thread(postId, c.getInt("id"))) deleted.put(reply.getInt("id"));
        for (int i = 0; i < deleted.length(); i++) comments.remove(deleted.getInt(i));
        commentsUpdated(posts.get(postId), "deleted", new JSONObject().put("deleted_comment_ids", deleted).put("comment_id", c.getInt("id")), user.id);
        StandInServer.ok(ctx, new JSONObject().put("deleted_comment_ids", deleted).put("post_id", postId).put("comments", commentCount(postId)));
    }

    void likeComment(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject c = user == null ? null : visibleComment(ctx, StandInServer.body(ctx).optInt("comment_id"), user.id);
        if (c == null) return;
        Set<Long> set = marks("comment:" + c.getInt("id"));
        if (!set.add(user.id)) set.remove(user.id);
        JSONObject frame = new JSONObject().put("type", "comment_like_updated").put("comment_id", c.getInt("id")).put("post_id", c.getInt("post_id"))
                .put("actor_user_id", user.id).put("liked", set.contains(user.id)).put("likes", set.size());
        for (long userId : audience(posts.get(c.getInt("post_id")))) s.sendTo(userId, frame);
        StandInServer.ok(ctx, new JSONObject().put("liked", set.contains(user.id)).put("likes", set.size()));
    }

    /** comments_updated to everyone who sees the post, with its count, and a delta event. */
    void commentsUpdated(JSONObject post, String action, JSONObject fields, long actor) throws Exception {
        int postId = post.getInt("id");
        JSONObject frame = new JSONObject(fields.toString()).put("type", "comments_updated").put("post_id", postId).put("action", action)
                .put("comments", commentCount(postId)).put("actor_user_id", actor);
        for (long userId : audience(post)) s.sendTo(userId, frame);
        event(post, "comments", String.valueOf(fields.optInt("comment_id")), "upsert", new JSONObject().put("post_id", postId).put("comments", commentCount(postId)));
    }

    // ---- enhancements, links and reports ----

    static JSONObject enhancement(String language, String text) throws Exception {
        String shown = "[" + language + "] " + text;
        return new JSONObject().put("type", language).put("text", shown).put("html", "<p>" + shown.replace("<", "&lt;") + "</p>");
    }

    /** An enhancement of a post's text in one language; it stays with the post. */
    void enhance(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject body = StandInServer.body(ctx);
        JSONObject post = user == null ? null : visiblePost(ctx, body.optInt("post_id"), user.id);
        if (post == null) return;
        String language = body.optString("force_language").isEmpty() ? languages(user).get(0) : body.optString("force_language");
        JSONObject result = enhancement(language, body.optString("text", post.optString("content")));
        JSONArray kept = new JSONArray();
        JSONArray old = post.optJSONArray("enhancements");
        for (int i = 0; old != null && i < old.length(); i++) {
            if (!language.equals(old.getJSONObject(i).optString("type"))) kept.put(old.get(i));
        }
        post.put("enhancements", kept.put(result));
        StandInServer.ok(ctx, new JSONObject().put("results", new JSONArray().put(result)));
    }

    /** A preview made from the address itself. */
    void linkPreview(Context ctx) throws Exception {
        String url = String.valueOf(ctx.queryParam("url")).trim();
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            uri = null;
        }
        if (uri == null || uri.getHost() == null || !url.matches("(?i)https?://.+")) {
            StandInServer.error(ctx, 400, "A valid HTTP or HTTPS link is required.");
            return;
        }
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("[/_-]+", " ").trim();
        StandInServer.ok(ctx, new JSONObject().put("preview", new JSONObject().put("url", url).put("title", path.isEmpty() ? uri.getHost() : path)
                .put("description", "A page on " + uri.getHost()).put("image", "")));
    }

    void report(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONObject body = StandInServer.body(ctx);
        String type = body.optString("content_type");
        String reason = body.optString("reason");
        int id = body.optInt("content_id");
        if (!REPORT_TYPES.contains(type) || !REPORT_REASONS.contains(reason) || id <= 0 || "other".equals(reason) && body.optString("details").isBlank()
                || body.optString("details").length() > 1000) {
            StandInServer.error(ctx, 400, "A valid report target and reason are required.");
            return;
        }
        if ("post".equals(type) && !posts.containsKey(id) || "comment".equals(type) && !comments.containsKey(id)) {
            StandInServer.error(ctx, 404, "The reported content is gone.");
            return;
        }
        String key = user.id + ":" + type + ":" + id;
        boolean duplicate = reports.containsKey(key);
        reports.putIfAbsent(key, new JSONObject(body.toString()).put("id", reports.size() + 1).put("reporter_id", user.id));
        StandInServer.ok(ctx, new JSONObject().put("report", new JSONObject().put("id", reports.get(key).getInt("id")).put("duplicate", duplicate)));
    }

    /** A user's posts that the viewer sees, newest first, for the profile. */
    JSONArray postsOf(long userId, StandInServer.User viewer) throws Exception {
        JSONArray list = new JSONArray();
        List<Integer> ids = new ArrayList<>(posts.keySet());
        ids.sort(Collections.reverseOrder());
        for (int id : ids) {
            JSONObject post = posts.get(id);
            if (post.optLong("user_id") == userId && visible(post, viewer(viewer))) list.put(json(post, viewer));
        }
        return list;
    }

    // ---- delta sync ----

    /** Users who may see a post now. */
    Set<Long> audience(JSONObject post) {
        Set<Long> users = new LinkedHashSet<>();
        for (long id : s.usersById.keySet()) {
            if (visible(post, id)) users.add(id);
        }
        return users;
    }

    void event(JSONObject post, String scope, String entityId, String op, JSONObject payload) throws Exception {
        JSONObject event = new JSONObject().put("seq", seq.incrementAndGet()).put("scope", scope).put("entity_type", "comments".equals(scope) ? "comment" : "post")
                .put("entity_id", entityId).put("op", op).put("payload", payload).put("payload_hash", Integer.toHexString(payload.toString().hashCode()));
        events.add(new Event(event, audience(post)));
    }

    /** Events after since that the user may read, in order; a device that was never registered gets 404. */
    void delta(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONObject device = InvitesRoutes.current.devices.get(String.valueOf(ctx.queryParam("device_id")));
        if (device == null || device.optLong("user_id") != user.id) {
            StandInServer.error(ctx, 404, "Unknown device.");
            return;
        }
        long since = ctx.queryParamAsClass("since", Long.class).getOrDefault(0L);
        int limit = Math.max(1, Math.min(500, ctx.queryParamAsClass("limit", Integer.class).getOrDefault(200)));
        JSONArray page = new JSONArray();
        long to = since;
        boolean more = false;
        for (Event event : events) {
            if (event.json().getLong("seq") <= since || !event.audience().contains(user.id)) continue;
            if (page.length() == limit) {
                more = true;
                break;
            }
            page.put(event.json());
            to = event.json().getLong("seq");
        }
        StandInServer.ok(ctx, new JSONObject().put("current_seq", seq.get()).put("reset_required", false).put("events", page)
                .put("from_seq", since).put("to_seq", more ? to : Math.max(to, seq.get())).put("has_more", more));
    }
}
