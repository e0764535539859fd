/*
 * The games part's calls on the stand-in: practice and challenge rooms, word and sentence rounds
 * made from what the app sends and from the messages of the DM or group a room belongs to,
 * results, history, shares to Posts and shared challenges, the mascot's reward receipts, and the
 * game invites of the friends socket. All kept in memory. The stand-in does not translate: an
 * answer is the word tagged with the answer language, a sentence is rebuilt from its own words.
 */
package server;

import io.javalin.http.Context;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

final class GamesRoutes {

    final StandInServer s;
    final Map<String, JSONObject> rooms = new ConcurrentHashMap<>();
    /** Results by "<user id>:<client result id>", so a result sent twice is stored once. */
    final Map<String, JSONObject> results = new ConcurrentHashMap<>();
    final Map<String, JSONObject> shares = new ConcurrentHashMap<>();
    /** Posts made by sharing a result, newest first. */
    final List<JSONObject> posts = new CopyOnWriteArrayList<>();
    final Map<Long, JSONArray> receipts = new ConcurrentHashMap<>();

    /** The one instance, for the feed part's timeline. */
    static GamesRoutes current;

    private GamesRoutes(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        GamesRoutes r = new GamesRoutes(s);
        current = r;
        s.app.post("/api/games/room", r::createRoom);
        s.app.get("/api/games/room/{id}", r::room);
        s.app.get("/api/games/seeds", r::seeds);
        s.app.post("/api/games/generate", r::generate);
        s.app.post("/api/games/syntaxkata/harvest", r::harvest);
        s.app.post("/api/games/syntaxkata/tokenize", r::tokenize);
        s.app.post("/api/games/result", r::result);
        s.app.get("/api/games/history", r::history);
        s.app.post("/api/games/share/post", r::sharePost);
        s.app.post("/api/games/share/start", r::shareStart);
        s.app.get("/api/mascot/history", r::mascot);
        s.socketHandlers.put("game_invite", r::invite);
        s.socketHandlers.put("game_invite_response", r::answer);
    }

    static String game(String value) {
        return "syntaxkata".equalsIgnoreCase(value == null ? "" : value.trim()) ? "syntaxkata" : "blossom";
    }

    static String query(Context ctx, String name, String fallback) {
        String value = ctx.queryParam(name);
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    JSONObject newRoom(StandInServer.User owner, String game, String difficulty, int rounds, String dmId, String groupId, boolean solo,
                       List<String> baseWords) throws Exception {
        String level = difficulty == null ? "" : difficulty.trim().toLowerCase(Locale.ROOT);
        JSONObject room = new JSONObject().put("id", "room-" + s.ids.incrementAndGet()).put("game", game(game))
                .put("difficulty", level.equals("easy") || level.equals("hard") ? level : "normal").put("rounds", clamp(rounds, 1, 20))
                .put("dm_id", dmId).put("group_id", groupId).put("solo", solo).put("base_words", new JSONArray(baseWords)).put("owner_id", owner.id);
        rooms.put(room.getString("id"), room);
        return room;
    }

    /** The members of a group, or of a DM when no group is named; empty when there is none. */
    static Set<Long> members(String dmId, String groupId) {
        Set<Long> ids = new HashSet<>();
        GroupsRoutes.Group g = groupId.isEmpty() ? null : GroupsRoutes.current.groups.get(groupId);
        FriendsRoutes.Dm dm = dmId.isEmpty() ? null : FriendsRoutes.current.dms.get(dmId);
        if (g != null) {
            ids.addAll(g.members.keySet());
        } else if (groupId.isEmpty() && dm != null) {
            ids.add(dm.a);
            ids.add(dm.b);
        }
        return ids;
    }

    /** The user may use this DM or group (or neither is named); else answers 403. */
    static boolean allowed(Context ctx, StandInServer.User user, String dmId, String groupId) {
        if ((dmId.isEmpty() && groupId.isEmpty()) || members(dmId, groupId).contains(user.id)) {
            return true;
        }
        StandInServer.error(ctx, 403, "You are not in this conversation.");
        return false;
    }

    /** Text messages of the group or DM, newest first; with neither, the user's own messages anywhere. */
    static List<String> texts(long userId, String dmId, String groupId) {
        List<List<JSONObject>> sources = new ArrayList<>();
        boolean own = dmId.isEmpty() && groupId.isEmpty();
        for (GroupsRoutes.Group g : GroupsRoutes.current.groups.values()) {
            if (own || g.id.equals(groupId)) sources.add(g.messages);
        }
        for (FriendsRoutes.Dm dm : FriendsRoutes.current.dms.values()) {
            if (own || (groupId.isEmpty() && dm.id.equals(dmId))) sources.add(dm.messages);
        }
        List<String> texts = new ArrayList<>();
        for (List<JSONObject> messages : sources) {
            for (JSONObject m : new ArrayList<>(messages)) {
                if ((!own || m.optLong("sender_id") == userId) && "text".equals(m.optString("message_type", "text"))) {
                    texts.add(0, m.optString("content"));
                }
            }
        }
        return texts;
    }

    /** Distinct words of three or more letters, in order. */
    static List<String> words(List<String> texts, int limit) {
        LinkedHashSet<String> words = new LinkedHashSet<>();
        for (String text : texts) {
            for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")) {
                if (word.length() >= 3 && words.size() < limit) words.add(word);
            }
        }
        return new ArrayList<>(words);
    }

    /** The words of a sentence without the punctuation around them. */
    static List<String> tokens(String sentence) {
        List<String> tokens = new ArrayList<>();
        for (String token : sentence.trim().split("\\s+")) {
            token = token.replaceAll("^\\p{P}+|\\p{P}+$", "");
            if (!token.isEmpty()) tokens.add(token);
        }
        return tokens;
    }

    static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty() && !values.contains(value)) values.add(value);
        }
        return values;
    }

    static JSONObject entry(String word) throws Exception {
        return new JSONObject().put("word", word).put("pronunciation", "");
    }

    void createRoom(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONObject body = StandInServer.body(ctx);
        JSONObject room = newRoom(user, body.optString("game"), body.optString("difficulty"), body.optInt("rounds", 5), "", "", true, List.of());
        StandInServer.ok(ctx, new JSONObject().put("room", room));
    }

    void room(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONObject room = rooms.get(ctx.pathParam("id"));
        if (room == null || (room.getLong("owner_id") != user.id
                && !members(room.getString("dm_id"), room.getString("group_id")).contains(user.id))) {
            StandInServer.error(ctx, 404, "Game room not found.");
            return;
        }
        StandInServer.ok(ctx, new JSONObject().put("room", room));
    }

    void seeds(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        String dmId = query(ctx, "dm_id", "");
        String groupId = query(ctx, "group_id", "");
        if (user == null || !allowed(ctx, user, dmId, groupId)) return;
        int limit = clamp(ctx.queryParamAsClass("limit", Integer.class).getOrDefault(10), 1, 50);
        StandInServer.ok(ctx, new JSONObject().put("words", new JSONArray(words(texts(user.id, dmId, groupId), limit))));
    }

    /** Word rounds from the words sent, in their order; the words beyond count become decoys. */
    void generate(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONObject body = StandInServer.body(ctx);
        List<String> words = strings(body.optJSONArray("words"));
        if (words.isEmpty()) {
            StandInServer.error(ctx, 400, "Words are required.");
            return;
        }
        String language = body.optString("answer_language", "ja").trim();
        int count = clamp(body.optInt("count", 5), 1, 20);
        JSONObject pairs = new JSONObject();
        JSONArray decoys = new JSONArray();
        for (int i = 0; i < words.size(); i++) {
            String answer = words.get(i) + " (" + language + ")";
            if (i < count) pairs.put(words.get(i), new JSONObject().put("answer", answer));
            else decoys.put(answer);
        }
        JSONArray base = body.optJSONArray("base_words");
        StandInServer.ok(ctx, new JSONObject().put("words", pairs).put("disturbance_terms", decoys)
                .put("base_words", base == null ? new JSONArray(words) : base));
    }

    /** Sentences of two or more words from the messages, newest first. */
    void harvest(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject body = StandInServer.body(ctx);
        String dmId = body.optString("dm_id").trim();
        String groupId = body.optString("group_id").trim();
        if (user == null || !allowed(ctx, user, dmId, groupId)) return;
        int count = clamp(body.optInt("exact_count", 1), 1, 20);
        LinkedHashSet<String> sentences = new LinkedHashSet<>();
        for (String text : texts(user.id, dmId, groupId)) {
            for (String sentence : text.split("(?<=[.!?。！？])\\s*|\\n")) {
                if (tokens(sentence).size() >= 2 && sentences.size() < count) sentences.add(sentence.trim());
            }
        }
        if (sentences.isEmpty()) {
            StandInServer.error(ctx, 404, "No sentences to practice yet. Send a few messages first.");
            return;
        }
        StandInServer.ok(ctx, new JSONObject().put("sentences", new JSONArray(sentences)));
    }

    /** Each sentence's words, with up to three words of the other sentences as distractors. */
    void tokenize(Context ctx) throws Exception {
        if (s.requireUser(ctx) == null) return;
        List<String> sentences = strings(StandInServer.body(ctx).optJSONArray("sentences"));
        JSONArray pairs = new JSONArray();
        for (String sentence : sentences) {
            List<String> own = tokens(sentence);
            JSONArray answer = new JSONArray();
            JSONArray distractors = new JSONArray();
            for (String token : own) answer.put(entry(token));
            for (String other : sentences) {
                for (String token : tokens(other)) {
                    if (distractors.length() < 3 && !own.contains(token)) distractors.put(entry(token));
                }
            }
            pairs.put(new JSONObject().put("question_tokens", new JSONArray(own)).put("answer_tokens", answer).put("distractors", distractors));
        }
        StandInServer.ok(ctx, new JSONObject().put("pairs", pairs));
    }

    /** Stores a result once per client id; a new one earns a mascot receipt. */
    void result(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONObject body = StandInServer.body(ctx);
        String clientId = body.optString("client_result_id").trim();
        JSONObject stats = body.optJSONObject("stats");
        JSONObject room = rooms.get(body.optString("room_id"));
        if (clientId.isEmpty() || stats == null || room == null) {
            StandInServer.error(ctx, room == null ? 404 : 400, room == null ? "Game room not found." : "A result needs client_result_id and stats.");
            return;
        }
        JSONObject result = results.get(user.id + ":" + clientId);
        boolean reused = result != null;
        if (!reused) {
            JSONObject payload = body.optJSONObject("payload") == null ? new JSONObject() : body.getJSONObject("payload");
            result = new JSONObject().put("id", (int) s.ids.incrementAndGet()).put("user_id", user.id).put("username", user.username)
                    .put("room_id", room.getString("id")).put("game", room.getString("game")).put("dm_id", room.getString("dm_id"))
                    .put("stats", stats).put("payload", payload);
            results.put(user.id + ":" + clientId, result);
            receipts.computeIfAbsent(user.id, k -> new JSONArray()).put(new JSONObject().put("version", 1).put("asset", "echomind.local-lac.v1")
                    .put("receipt_id", "game-" + result.getInt("id")).put("source_kind", "game_result")
                    .put("source_message_id", String.valueOf(result.getInt("id"))).put("awarded_day_utc", LocalDate.now(ZoneOffset.UTC).toString())
                    .put("points", Math.max(1, stats.optInt("correct"))));
        }
        StandInServer.ok(ctx, new JSONObject().put("result_id", result.getInt("id")).put("reused", reused));
    }

    JSONObject resultById(int id) {
        for (JSONObject result : results.values()) {
            if (result.optInt("id") == id) return result;
        }
        return null;
    }

    static JSONObject languages(JSONObject result) throws Exception {
        JSONObject languages = result.getJSONObject("payload").optJSONObject("languages");
        return languages == null ? new JSONObject().put("question", "en").put("answer", "ja") : languages;
    }

    /** The latest results of a DM's members in one game. */
    void history(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        String dmId = query(ctx, "dm_id", "");
        if (user == null || !allowed(ctx, user, dmId.isEmpty() ? "none" : dmId, "")) return;
        String game = game(ctx.queryParam("game"));
        int limit = clamp(ctx.queryParamAsClass("limit", Integer.class).getOrDefault(5), 1, 20);
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject result : results.values()) {
            if (result.getString("dm_id").equals(dmId) && result.getString("game").equals(game)) matches.add(result);
        }
        matches.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        JSONArray list = new JSONArray();
        for (JSONObject result : matches.subList(0, Math.min(limit, matches.size()))) {
            JSONObject stats = result.getJSONObject("stats");
            list.put(new JSONObject().put("game", game).put("score", stats.optInt("score")).put("accuracy", stats.optDouble("accuracy"))
                    .put("correct", stats.optInt("correct")).put("total", stats.optInt("total")).put("languages", languages(result))
                    .put("username", result.getString("username")));
        }
        StandInServer.ok(ctx, new JSONObject().put("results", list));
    }

    /** A public post carrying the result's share, newest first among the shared posts. */
    void sharePost(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONObject body = StandInServer.body(ctx);
        JSONObject result = resultById(body.optInt("result_id"));
        if (result == null || result.getLong("user_id") != user.id) {
            StandInServer.error(ctx, 404, "Result not found.");
            return;
        }
        JSONObject stats = result.getJSONObject("stats");
        String token = UUID.randomUUID().toString().replace("-", "");
        shares.put(token, result);
        JSONObject share = new JSONObject().put("game", result.getString("game")).put("token", token).put("result_id", result.getInt("id"))
                .put("owner_id", user.id).put("summary", new JSONObject().put("score", stats.optInt("score")).put("accuracy", stats.optDouble("accuracy"))
                        .put("avg_ms", stats.optInt("avg_ms")).put("rounds", stats.optInt("total")).put("owner_username", user.username)
                        .put("languages", languages(result)));
        String message = body.optString("message").trim();
        JSONObject post = new JSONObject().put("id", (int) s.ids.incrementAndGet()).put("user_id", user.id).put("username", user.username)
                .put("author_username", user.username).put("content", message.isEmpty() ? "Score " + stats.optInt("score") : message)
                .put("created_at", Instant.now().toString()).put("visibility", "public").put("game_share", share);
        posts.add(0, post);
        StandInServer.ok(ctx, new JSONObject().put("post_id", post.getInt("id")).put("post", post));
    }

    /** A room of the player's own with the shared result's settings and words. */
    void shareStart(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        String token = StandInServer.body(ctx).optString("token").trim();
        JSONObject result = shares.get(token);
        if (result == null) {
            StandInServer.error(ctx, 404, "This shared challenge is no longer available.");
            return;
        }
        JSONObject original = rooms.get(result.getString("room_id"));
        List<String> words = new ArrayList<>();
        JSONArray rounds = result.getJSONObject("payload").optJSONArray("rounds");
        for (int i = 0; rounds != null && i < rounds.length(); i++) {
            String question = rounds.getJSONObject(i).optString("question");
            if (!question.isEmpty()) words.add(question);
        }
        JSONObject room = newRoom(user, result.getString("game"), original.getString("difficulty"), original.getInt("rounds"), "", "", false, words);
        StandInServer.ok(ctx, new JSONObject().put("room_id", room.getString("id")).put("share_token", token).put("result_id", result.getInt("id"))
                .put("game", room.getString("game")).put("default_languages", languages(result)));
    }

    void mascot(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONArray all = receipts.getOrDefault(user.id, new JSONArray());
        int offset = Math.max(0, ctx.queryParamAsClass("offset", Integer.class).getOrDefault(0));
        int limit = clamp(ctx.queryParamAsClass("limit", Integer.class).getOrDefault(200), 1, 200);
        JSONArray page = new JSONArray();
        for (int i = offset; i < all.length() && page.length() < limit; i++) page.put(all.get(i));
        StandInServer.ok(ctx, new JSONObject().put("current_user_id", user.id).put("server_day_utc", LocalDate.now(ZoneOffset.UTC).toString())
                .put("feedback_receipts", page));
    }

    /** A challenge in a DM or group: a room for it, announced to every member. */
    void invite(StandInServer.Connection c, JSONObject m) throws Exception {
        String groupId = m.optString("group_id").trim();
        String dmId = groupId.isEmpty() ? m.optString("dm_id").trim() : "";
        Set<Long> members = members(dmId, groupId);
        if (!members.contains(c.user.id)) {
            c.send(new JSONObject().put("type", "game_error").put("error", "You can only challenge your own DMs and groups."));
            return;
        }
        JSONObject room = newRoom(c.user, m.optString("game"), m.optString("difficulty"), m.optInt("rounds", 5), dmId, groupId, false,
                words(texts(c.user.id, dmId, groupId), 20));
        JSONObject event = new JSONObject().put("type", "game_invite").put("room_id", room.getString("id")).put("game", room.getString("game"))
                .put("difficulty", room.getString("difficulty")).put("rounds", room.getInt("rounds")).put("dm_id", dmId).put("group_id", groupId)
                .put("from_user_id", c.user.id).put("from_username", c.user.username).put("client_nonce", m.optString("client_nonce"));
        for (long id : members) {
            s.sendTo(id, new JSONObject(event.toString()));
        }
    }

    /** An answer to an invite, passed to the player who sent it. */
    void answer(StandInServer.Connection c, JSONObject m) throws Exception {
        JSONObject room = rooms.get(m.optString("room_id"));
        if (room == null) {
            c.send(new JSONObject().put("type", "game_error").put("error", "Game room not found."));
            return;
        }
        s.sendTo(room.getLong("owner_id"), new JSONObject().put("type", "game_invite_response").put("room_id", room.getString("id"))
                .put("accept", m.optBoolean("accept")).put("from_user_id", c.user.id).put("from_username", c.user.username));
    }
}
