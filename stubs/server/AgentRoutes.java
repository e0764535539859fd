/*
 * The AI agent part's calls on the stand-in: per-user Agent threads with their messages, tasks,
 * attachments, saved recordings and voice messages under /api/agent, the collaboration requests
 * and organizations, and the billing account the plans dialog reads. All kept in memory; replies
 * are made from what is sent.
 */
package server;

import io.javalin.http.Context;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONArray;
import org.json.JSONObject;

final class AgentRoutes {

    static final class Conversation {
        final String id;
        final long ownerId;
        String title;
        boolean archived;
        final List<JSONObject> messages = new ArrayList<>();
        /** Uploaded attachments not yet sent, by id. */
        final Map<String, JSONObject> pending = new LinkedHashMap<>();
        /** Saved recordings by attachment id: state and attachment. */
        final Map<String, String> drafts = new LinkedHashMap<>();
        final Map<String, JSONObject> sends = new LinkedHashMap<>();

        Conversation(String id, long ownerId, String title) {
            this.id = id;
            this.ownerId = ownerId;
            this.title = title;
        }
    }

    static final class Workspace {
        final String id;
        String name;
        final long ownerId;
        final Map<Long, String> members = new LinkedHashMap<>();
        final Map<Long, Boolean> invited = new LinkedHashMap<>();

        Workspace(String id, String name, long ownerId) {
            this.id = id;
            this.name = name;
            this.ownerId = ownerId;
        }
    }

    final StandInServer s;
    final Map<String, Conversation> threads = new ConcurrentHashMap<>();
    final Map<String, JSONObject> tasks = new ConcurrentHashMap<>();
    final Map<String, JSONObject> attachments = new ConcurrentHashMap<>();
    final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    final Map<String, Object> done = new ConcurrentHashMap<>();
    final Map<Long, Integer> turns = new ConcurrentHashMap<>();
    final Map<Long, Boolean> naming = new ConcurrentHashMap<>();
    final Map<Long, String> unavailable = new ConcurrentHashMap<>();
    final Map<String, Workspace> workspaces = new ConcurrentHashMap<>();
    final Map<String, JSONObject> items = new ConcurrentHashMap<>();
    final Map<Long, JSONObject> preferences = new ConcurrentHashMap<>();
    int tlsPort;
    String certificate = "";

    private AgentRoutes(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        AgentRoutes r = new AgentRoutes(s);
        s.app.get("/api/agent/threads", r::list);
        s.app.post("/api/agent/threads", r::create);
        s.app.get("/api/agent/threads/{id}", r::page);
        s.app.patch("/api/agent/threads/{id}", r::rename);
        s.app.delete("/api/agent/threads/{id}", r::archive);
        s.app.post("/api/agent/threads/{id}/title", r::title);
        s.app.post("/api/agent/threads/{id}/messages", r::send);
        s.app.get("/api/agent/tasks/{t}", r::task);
        s.app.post("/api/agent/tasks/{t}", ctx -> StandInServer.ok(ctx, new JSONObject().put("task_id", r.taskOf(ctx).optString("task_id"))));
        s.app.post("/api/agent/threads/{id}/attachments", r::upload);
        s.app.get("/api/agent/threads/{id}/attachments/{a}/content", r::content);
        s.app.delete("/api/agent/threads/{id}/attachments/{a}/content", r::deleteContent);
        s.app.delete("/api/agent/attachments/{a}", r::deleteAttachment);
        s.app.get("/api/agent/threads/{id}/attachment-drafts", r::drafts);
        s.app.post("/api/agent/threads/{id}/attachment-drafts/{a}", r::retryDraft);
        s.app.delete("/api/agent/threads/{id}/attachment-drafts/{a}", r::removeDraft);
        s.app.get("/api/agent/threads/{id}/audio-sends", ctx -> r.sends(ctx, null));
        s.app.get("/api/agent/threads/{id}/audio-sends/{rid}", ctx -> r.sends(ctx, ctx.pathParam("rid")));
        s.app.post("/api/agent/threads/{id}/audio-sends", r::audioSend);
        s.app.delete("/api/agent/threads/{id}/audio-sends/{rid}", r::cancelSend);
        s.app.get("/api/agent/settings", r::settings);
        s.app.patch("/api/agent/settings", r::settings);
        s.app.post("/stand-in/agent/policy", r::policy);
        s.app.get("/api/agent/collaboration", r::collaboration);
        s.app.post("/api/agent/collaboration", r::collaborate);
        s.app.post("/api/billing/account", r::billingAccount);
        s.app.post("/api/billing/verify", r::billingVerify);
        s.app.get("/stand-in/tls", ctx -> StandInServer.ok(ctx, new JSONObject().put("port", r.tlsPort).put("certificate", r.certificate)));
        s.app.events(events -> events.serverStarted(r::startTls));
    }

    /**
     * An https door to the same routes (a second Jetty connector), for the billing calls, which go only to an https origin.
     * Its self-signed certificate for localhost and its port are served at /stand-in/tls.
     */
    void startTls() throws Exception {
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-validity", "7", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        store.delete();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(keys);
        ssl.setKeyStorePassword("standin");
        ServerConnector https = new ServerConnector(s.app.jettyServer().server(), ssl);
        https.setHost("localhost");
        s.app.jettyServer().server().addConnector(https);
        https.start();
        tlsPort = https.getLocalPort();
        certificate = Base64.getEncoder().encodeToString(keys.getCertificate("standin").getEncoded());
    }

    // ---- threads and messages ----

    static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    static String now() {
        return Instant.now().toString();
    }

    JSONObject threadJson(Conversation t) throws Exception {
        return new JSONObject().put("thread_id", t.id).put("mode", "chat").put("title", t.title).put("updated_at", now());
    }

    /** The caller's thread named in the path, or null after answering. */
    Conversation threadOf(Context ctx) {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return null;
        Conversation t = threads.get(ctx.pathParam("id"));
        if (t == null || t.ownerId != user.id || t.archived) {
            StandInServer.error(ctx, 404, "Conversation not found.");
            return null;
        }
        return t;
    }

    void list(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONArray list = new JSONArray();
        for (Conversation t : threads.values()) if (t.ownerId == user.id && !t.archived) list.put(threadJson(t));
        String message = unavailable.get(user.id);
        JSONObject attachmentsPolicy = new JSONObject().put("metadata_supported", true).put("enabled", true)
                .put("retrieval_enabled", true).put("audio_processing", "remote");
        JSONObject policy = new JSONObject().put("enabled", message == null).put("tier", "free")
                .put("remaining", new JSONObject().put("chat_turns_today", turns.getOrDefault(user.id, 50)))
                .put("availability", new JSONObject().put("message", message == null ? "" : message))
                .put("attachments", attachmentsPolicy).put("attachment_drafts_supported", true)
                .put("attachment_retry_supported", true).put("attachment_audio_send_supported", true);
        StandInServer.ok(ctx, new JSONObject().put("threads", list).put("policy", policy)
                .put("settings", new JSONObject().put("auto_session_naming", naming.getOrDefault(user.id, true))));
    }

    void create(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        String title = StandInServer.body(ctx).optString("title", "New Agent chat").trim();
        Conversation t = new Conversation(newId("thr_"), user.id, title.isEmpty() ? "New Agent chat" : title);
        threads.put(t.id, t);
        StandInServer.ok(ctx, new JSONObject().put("thread", threadJson(t)));
    }

    /** Newest messages first by page: cursor is where the previous (newer) page began. */
    void page(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        int limit = Math.max(10, Math.min(100, ctx.queryParamAsClass("limit", Integer.class).getOrDefault(40)));
        String cursor = ctx.queryParam("cursor");
        int end = cursor == null || cursor.isEmpty() ? t.messages.size() : Math.min(t.messages.size(), Integer.parseInt(cursor));
        int start = Math.max(0, end - limit);
        JSONArray messages = new JSONArray();
        for (JSONObject m : t.messages.subList(start, end)) messages.put(m);
        JSONArray pending = new JSONArray();
        for (JSONObject a : t.pending.values()) pending.put(a);
        StandInServer.ok(ctx, new JSONObject().put("thread", threadJson(t)).put("messages", messages).put("pending_attachments", pending)
                .put("page", new JSONObject().put("has_more", start > 0).put("limit", limit).put("next_cursor", start > 0 ? String.valueOf(start) : "")));
    }

    void rename(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        String title = StandInServer.body(ctx).optString("title").trim();
        if (title.isEmpty() || title.length() > 120) {
            StandInServer.error(ctx, 400, "Conversation title cannot be empty.");
            return;
        }
        t.title = title;
        StandInServer.ok(ctx, new JSONObject().put("thread", threadJson(t)));
    }

    void archive(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        t.archived = true;
        StandInServer.ok(ctx, new JSONObject().put("archived", true).put("thread_id", t.id));
    }

    /** The AI title: the first words of the first message. */
    void title(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        String first = "";
        for (JSONObject m : t.messages) if (first.isEmpty() && "user".equals(m.optString("role"))) first = m.optString("content").trim();
        String[] words = first.isEmpty() ? new String[] {"Agent", "chat"} : first.split("\\s+");
        t.title = String.join(" ", java.util.Arrays.copyOf(words, Math.min(6, words.length)));
        StandInServer.ok(ctx, new JSONObject().put("thread", threadJson(t)));
    }

    JSONObject message(Conversation t, String role, String content, JSONArray files, JSONArray transcripts, String taskId) throws Exception {
        JSONObject m = new JSONObject().put("message_id", String.format(Locale.ROOT, "msg_%08d", s.ids.incrementAndGet())).put("role", role)
                .put("content", content).put("mode", "chat").put("task_id", taskId).put("created_at", now())
                .put("sources", new JSONArray()).put("attachments", files);
        if (transcripts.length() > 0) m.put("audio_transcripts", transcripts);
        if ("assistant".equals(role)) m.put("results", results(t));
        t.messages.add(m);
        return m;
    }

    /**
     * What a reply offers to look at further: the three longest words of the conversation's last
     * user message, each with its dictionary page and a question about it in that message.
     */
    static JSONArray results(Conversation t) throws Exception {
        String said = "";
        for (JSONObject m : t.messages) if ("user".equals(m.optString("role"))) said = m.optString("content");
        List<String> words = new ArrayList<>(new LinkedHashSet<>(Arrays.asList(said.toLowerCase(Locale.ROOT).split("[^\\p{L}]+"))));
        words.sort(Comparator.comparingInt(String::length).reversed());
        JSONArray results = new JSONArray();
        for (String word : words.subList(0, Math.min(3, words.size()))) {
            if (word.length() < 4) continue;
            results.put(new JSONObject().put("text", word).put("url", "https://en.wiktionary.org/wiki/" + URLEncoder.encode(word, StandardCharsets.UTF_8))
                    .put("suggestions", new JSONArray().put("Explain it as used in: " + said.substring(0, Math.min(80, said.length())))));
        }
        return results;
    }

    /** Pending attachments named by ids move into a message; null when one is unknown or the set breaks the limits. */
    JSONArray take(Conversation t, JSONArray ids) {
        JSONArray files = new JSONArray();
        long bytes = 0;
        int images = 0;
        for (int i = 0; i < ids.length(); i++) {
            JSONObject a = t.pending.get(ids.optString(i));
            if (a == null) a = attachments.get(ids.optString(i));
            if (a == null) return null;
            bytes += a.optLong("size_bytes");
            images += "image".equals(a.optString("kind")) ? 1 : 0;
            files.put(a);
        }
        if (files.length() > 4 || images > 2 || bytes > 33_554_432L) return null;
        for (int i = 0; i < ids.length(); i++) t.pending.remove(ids.optString(i));
        return files;
    }

    void send(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        JSONObject body = StandInServer.body(ctx);
        String key = t.id + "/" + body.optString("idempotency_key");
        if (done.containsKey(key)) {
            StandInServer.ok(ctx, new JSONObject((String) done.get(key)));
            return;
        }
        String content = body.optString("content").trim();
        JSONArray files = take(t, body.optJSONArray("attachment_ids") == null ? new JSONArray() : body.optJSONArray("attachment_ids"));
        if (content.length() > 12000 || files == null || content.isEmpty() && files.length() == 0) {
            StandInServer.error(ctx, 400, files == null ? "Attachments exceed the limits." : "Enter a message of 12,000 characters or fewer.");
            return;
        }
        int left = turns.getOrDefault(t.ownerId, 50);
        if (left <= 0) {
            StandInServer.error(ctx, 429, "No AI Agent turns left today.");
            return;
        }
        turns.put(t.ownerId, left - 1);
        String taskId = newId("task_");
        message(t, "user", content, files, new JSONArray(), taskId);
        tasks.put(taskId, new JSONObject().put("task_id", taskId).put("status", "queued").put("thread_id", t.id).put("content", content).put("files", files.length()));
        JSONObject reply = new JSONObject().put("status", "queued").put("task_id", taskId);
        done.put(key, reply.toString());
        StandInServer.ok(ctx, reply);
    }

    JSONObject taskOf(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject task = tasks.get(ctx.pathParam("t"));
        Conversation t = task == null ? null : threads.get(task.optString("thread_id"));
        if (user == null || t == null || t.ownerId != user.id) throw new IllegalStateException("Task not found.");
        return task;
    }

    /** A queued task runs when its status is first asked for: the reply is made from the message. */
    void task(Context ctx) throws Exception {
        JSONObject task = taskOf(ctx);
        synchronized (task) {
            if ("queued".equals(task.optString("status"))) {
                String content = task.optString("content");
                int files = task.optInt("files");
                String answer = "You wrote " + content.split("\\s+").length + " words" + (files > 0 ? " with " + files + " attachment(s)" : "")
                        + ". " + (content.isEmpty() ? "" : "About \"" + content.substring(0, Math.min(80, content.length())) + "\": noted.");
                message(threads.get(task.optString("thread_id")), "assistant", answer, new JSONArray(), new JSONArray(), task.optString("task_id"));
                task.put("status", "completed").put("answer", answer);
            }
        }
        StandInServer.ok(ctx, new JSONObject().put("task", new JSONObject().put("task_id", task.optString("task_id")).put("status", task.optString("status"))
                .put("mode", "chat").put("requested_quality", "auto").put("lease_expires_at", "").put("can_resume", false).put("error", "")
                .put("result", new JSONObject().put("answer", task.optString("answer")).put("sources", new JSONArray()))));
    }

    // ---- attachments ----

    static String kindOf(String mime) {
        return mime.startsWith("image/") ? "image" : "application/pdf".equals(mime) ? "pdf" : mime.startsWith("text/") ? "text" : mime.startsWith("audio/") ? "audio" : "";
    }

    void upload(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        String key = t.id + "/" + ctx.header("Idempotency-Key");
        String name = new String(Base64.getUrlDecoder().decode(String.valueOf(ctx.header("X-EchoMind-Attachment-Name-B64"))), StandardCharsets.UTF_8);
        String mime = String.valueOf(ctx.header("Content-Type")).split(";")[0].trim().toLowerCase(Locale.ROOT);
        byte[] data = ctx.bodyAsBytes();
        String kind = kindOf(mime);
        boolean async = "respond-async".equals(ctx.header("Prefer")) && "audio".equals(kind);
        if (!done.containsKey(key)) {
            if (kind.isEmpty() || data.length == 0 || data.length > ("text".equals(kind) ? 5_242_880 : 20_971_520) || !async && t.pending.size() >= 4) {
                StandInServer.error(ctx, 413, "This attachment is not supported.");
                return;
            }
            JSONObject a = new JSONObject().put("attachment_id", "att_" + newId("").substring(0, 32)).put("kind", kind).put("display_name", name)
                    .put("mime_type", mime).put("size_bytes", data.length).put("created_at", now());
            String id = a.getString("attachment_id");
            attachments.put(id, a);
            contents.put(id, data);
            if (async) t.drafts.put(id, "processing");
            else t.pending.put(id, a);
            done.put(key, a);
        }
        JSONObject a = (JSONObject) done.get(key);
        ctx.status(async ? 202 : 201);
        StandInServer.ok(ctx, async ? new JSONObject().put("thread_id", t.id).put("state", "processing").put("attachment_id", a.getString("attachment_id"))
                : new JSONObject().put("attachment", a));
    }

    void content(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        JSONObject a = attachments.get(ctx.pathParam("a"));
        byte[] data = contents.get(ctx.pathParam("a"));
        if (a == null || data == null) {
            StandInServer.error(ctx, 404, "Attachment content not found.");
            return;
        }
        String kind = a.getString("kind");
        ctx.header("Content-Type", a.getString("mime_type")).header("Content-Encoding", "identity").header("Content-Length", String.valueOf(data.length))
                .header("Cache-Control", "private, no-store, max-age=0").header("Pragma", "no-cache").header("X-Content-Type-Options", "nosniff")
                .header("Cross-Origin-Resource-Policy", "same-origin").header("Accept-Ranges", "bytes")
                .header("Content-Disposition", ("image".equals(kind) || "audio".equals(kind) ? "inline" : "attachment") + "; filename=\"file\"");
        ctx.result(data);
    }

    void deleteContent(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        contents.remove(ctx.pathParam("a"));
        StandInServer.ok(ctx, new JSONObject().put("content_deleted", true).put("attachment_id", ctx.pathParam("a")));
    }

    void deleteAttachment(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        for (Conversation t : threads.values()) if (t.ownerId == user.id && t.pending.remove(ctx.pathParam("a")) != null) {
            contents.remove(ctx.pathParam("a"));
            StandInServer.ok(ctx, new JSONObject().put("deleted", true));
            return;
        }
        StandInServer.error(ctx, 404, "Attachment not found.");
    }

    /** Saved recordings: one that was processing is transcribed (ready) by the time it is asked for again. */
    void drafts(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> d : t.drafts.entrySet()) {
            list.put(new JSONObject().put("state", d.getValue()).put("attachment", attachments.get(d.getKey())));
            if ("processing".equals(d.getValue())) d.setValue("ready");
        }
        StandInServer.json(ctx, new JSONObject().put("success", true).put("thread_id", t.id).put("drafts", list));
    }

    void retryDraft(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        t.drafts.replace(ctx.pathParam("a"), "processing");
        StandInServer.json(ctx, new JSONObject().put("success", true).put("thread_id", t.id).put("attachment_id", ctx.pathParam("a"))
                .put("request_id", StandInServer.body(ctx).optString("request_id")));
    }

    void removeDraft(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        if (t.drafts.remove(ctx.pathParam("a")) == null && t.pending.remove(ctx.pathParam("a")) == null) {
            StandInServer.error(ctx, 404, "Saved recording not found.");
            return;
        }
        contents.remove(ctx.pathParam("a"));
        StandInServer.json(ctx, new JSONObject().put("success", true).put("thread_id", t.id).put("attachment_id", ctx.pathParam("a")).put("state", "removed"));
    }

    void sends(Context ctx, String requestId) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        JSONArray list = new JSONArray();
        for (JSONObject send : t.sends.values()) if (requestId == null || requestId.equals(send.optString("request_id"))) list.put(send);
        StandInServer.json(ctx, new JSONObject().put("success", true).put("thread_id", t.id).put("sends", list));
    }

    /** A voice message: its recordings are transcribed, sent as one message and answered at once. */
    void audioSend(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        JSONObject body = StandInServer.body(ctx);
        String requestId = body.optString("request_id");
        if (!t.sends.containsKey(requestId)) {
            JSONArray ids = body.optJSONArray("attachment_ids") == null ? new JSONArray() : body.optJSONArray("attachment_ids");
            JSONArray files = new JSONArray();
            JSONArray transcripts = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject a = attachments.get(ids.optString(i));
                if (a == null) {
                    StandInServer.error(ctx, 404, "Attachment not found.");
                    return;
                }
                t.drafts.remove(a.getString("attachment_id"));
                t.pending.remove(a.getString("attachment_id"));
                files.put(a);
                if ("audio".equals(a.getString("kind"))) {
                    transcripts.put(new JSONObject().put("attachment_id", a.getString("attachment_id")).put("text", "Voice message of " + a.optLong("size_bytes") + " bytes"));
                }
            }
            String content = body.optString("content").trim();
            String taskId = newId("task_");
            message(t, "user", content, files, transcripts, taskId);
            message(t, "assistant", "I received your voice message" + (content.isEmpty() ? "." : " and your note: " + content), new JSONArray(), new JSONArray(), taskId);
            t.sends.put(requestId, new JSONObject().put("request_id", requestId).put("thread_id", t.id).put("task_id", taskId).put("content", content)
                    .put("state", "completed").put("error_code", "").put("created_at", now()).put("attachment_ids", ids).put("retry_attachment_ids", new JSONArray()));
        }
        StandInServer.json(ctx, new JSONObject().put("success", true).put("thread_id", t.id).put("sends", new JSONArray().put(t.sends.get(requestId))));
    }

    void cancelSend(Context ctx) throws Exception {
        Conversation t = threadOf(ctx);
        if (t == null) return;
        JSONObject send = t.sends.get(ctx.pathParam("rid"));
        if (send != null && !"completed".equals(send.optString("state"))) send.put("state", "cancelled");
        StandInServer.json(ctx, new JSONObject().put("success", true).put("thread_id", t.id).put("request_id", ctx.pathParam("rid")));
    }

    void settings(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONObject body = StandInServer.body(ctx);
        if (body.has("auto_session_naming")) naming.put(user.id, body.optBoolean("auto_session_naming"));
        StandInServer.ok(ctx, new JSONObject().put("settings", new JSONObject().put("auto_session_naming", naming.getOrDefault(user.id, true))));
    }

    /** Operator switch: {enabled:false, message} turns the caller's Agent off; remaining sets today's turns. */
    void policy(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONObject body = StandInServer.body(ctx);
        if (body.optBoolean("enabled", true)) unavailable.remove(user.id);
        else unavailable.put(user.id, body.optString("message", "AI Agent is paused for this account."));
        if (body.has("remaining")) turns.put(user.id, body.optInt("remaining"));
        StandInServer.ok(ctx, new JSONObject());
    }

    // ---- collaboration: requests and organizations ----

    String username(long id) {
        StandInServer.User u = s.usersById.get(id);
        return u == null ? "" : u.username;
    }

    JSONObject preferencesOf(long userId) throws Exception {
        if (!preferences.containsKey(userId)) preferences.put(userId, new JSONObject().put("paused", false).put("blocked_user_ids", new JSONArray()));
        return preferences.get(userId);
    }

    static boolean has(JSONArray ids, long id) {
        for (int i = 0; ids != null && i < ids.length(); i++) if (ids.optLong(i) == id) return true;
        return false;
    }

    /** The caller's view of a space: "" is Personal; an organization needs membership. */
    JSONObject overview(StandInServer.User user, String workspaceId) throws Exception {
        JSONArray spaces = new JSONArray();
        int personalPending = 0;
        for (Workspace w : workspaces.values()) {
            String state = w.members.containsKey(user.id) ? "active" : w.invited.containsKey(user.id) ? "invited" : null;
            if (state == null) continue;
            int pending = 0;
            for (JSONObject item : items.values()) if (w.id.equals(item.optString("workspace_id")) && waiting(item, user.id)) pending++;
            spaces.put(new JSONObject().put("workspace_id", w.id).put("name", w.name).put("state", state).put("owner_id", w.ownerId)
                    .put("pending_count", pending).put("attention_count", pending).put("sender_update_count", 0).put("recipient_update_count", 0));
        }
        JSONArray members = new JSONArray();
        JSONArray invitations = new JSONArray();
        Workspace w = workspaces.get(workspaceId);
        if (w != null) {
            for (Map.Entry<Long, String> m : w.members.entrySet()) members.put(new JSONObject().put("user_id", m.getKey()).put("username", username(m.getKey())).put("role", m.getValue()));
            if (w.ownerId == user.id) for (Long id : w.invited.keySet()) invitations.put(new JSONObject().put("user_id", id).put("username", username(id)).put("expired", false));
        }
        JSONArray list = new JSONArray();
        for (JSONObject item : items.values()) {
            if (!workspaceId.equals(item.optString("workspace_id")) || item.optLong("creator_id") != user.id && item.optLong("recipient_id") != user.id) continue;
            list.put(new JSONObject(item.toString()).put("unread_update", has(item.optJSONArray("unread"), user.id)));
            if (workspaceId.isEmpty() && waiting(item, user.id)) personalPending++;
        }
        return new JSONObject().put("success", true).put("enabled", true).put("owner_id", user.id).put("workspace_id", workspaceId).put("workspaces", spaces)
                .put("members", members).put("invitations", invitations).put("items", list).put("personal_pending_count", personalPending)
                .put("personal_attention_count", personalPending).put("request_conversation_version", 1).put("management_version", 1)
                .put("reward_offers_version", 1).put("chat_requests_version", 1).put("request_preferences", preferencesOf(user.id));
    }

    static boolean waiting(JSONObject item, long userId) {
        return "open".equals(item.optString("state")) && item.optLong("waiting_for_id") == userId;
    }

    boolean allowed(Context ctx, StandInServer.User user, String workspaceId) {
        Workspace w = workspaces.get(workspaceId);
        if (workspaceId.isEmpty() || w != null && w.members.containsKey(user.id)) return true;
        StandInServer.error(ctx, 403, "Organization access changed.");
        return false;
    }

    void collaboration(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        String workspaceId = (ctx.queryParam("workspace") == null ? "" : ctx.queryParam("workspace"));
        if (!allowed(ctx, user, workspaceId)) return;
        JSONObject view = overview(user, workspaceId);
        if ("people".equals(ctx.queryParam("view"))) {
            String q = (ctx.queryParam("q") == null ? "" : ctx.queryParam("q")).toLowerCase(Locale.ROOT);
            JSONArray people = new JSONArray();
            Workspace w = workspaces.get(workspaceId);
            for (StandInServer.User u : s.usersById.values()) {
                if (u.id != user.id && u.username.toLowerCase(Locale.ROOT).startsWith(q) && (w == null || w.members.containsKey(u.id))) {
                    people.put(new JSONObject().put("user_id", u.id).put("username", u.username).put("name", u.firstName.isEmpty() ? u.username : u.firstName));
                }
            }
            view.put("people", people);
        } else if ("request".equals(ctx.queryParam("view"))) {
            JSONObject item = items.get(String.valueOf(ctx.queryParam("item_id")));
            if (item == null || item.optLong("creator_id") != user.id && item.optLong("recipient_id") != user.id) {
                StandInServer.error(ctx, 404, "Request not found.");
                return;
            }
            view.put("item", item).put("events", item.optJSONArray("events")).put("has_more", false);
        }
        StandInServer.json(ctx, view);
    }

    void collaborate(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) return;
        JSONObject body = StandInServer.body(ctx);
        String action = body.optString("action");
        String workspaceId = body.optString("workspace_id");
        Workspace w = workspaces.get(workspaceId);
        String reply = workspaceId;
        synchronized (this) {
            if ("create".equals(action)) {
                String name = body.optString("name").trim();
                if (name.isEmpty() || name.length() > 80) {
                    StandInServer.error(ctx, 400, "Enter an organization name of 1 to 80 characters.");
                    return;
                }
                Object made = done.get("ws/" + body.optString("request_id"));
                if (made == null) {
                    w = new Workspace(newId("ws_"), name, user.id);
                    w.members.put(user.id, "owner");
                    workspaces.put(w.id, w);
                    done.put("ws/" + body.optString("request_id"), w.id);
                    made = w.id;
                }
                reply = (String) made;
            } else if ("accept".equals(action) || "decline".equals(action)) {
                if (w == null || w.invited.remove(user.id) == null) {
                    StandInServer.error(ctx, 404, "Invitation not found.");
                    return;
                }
                if ("accept".equals(action)) w.members.put(user.id, "member");
                else reply = "";
            } else if (Arrays.asList("invite", "rename", "delete", "remove", "leave").contains(action)) {
                if (w == null || !w.members.containsKey(user.id) || !"leave".equals(action) && w.ownerId != user.id || "leave".equals(action) && w.ownerId == user.id) {
                    StandInServer.error(ctx, 403, "Organization access changed.");
                    return;
                }
                if ("invite".equals(action)) {
                    StandInServer.User invitee = s.usersByName.get(body.optString("username").trim().toLowerCase(Locale.ROOT));
                    if (invitee == null || w.members.containsKey(invitee.id)) {
                        StandInServer.error(ctx, 404, "No user can be invited with that username.");
                        return;
                    }
                    w.invited.put(invitee.id, true);
                } else if ("rename".equals(action)) {
                    w.name = body.optString("name").trim();
                } else if ("delete".equals(action)) {
                    if (!w.name.equals(body.optString("confirmation_name").trim())) {
                        StandInServer.error(ctx, 400, "Type the organization name to confirm.");
                        return;
                    }
                    workspaces.remove(w.id);
                    reply = "";
                } else if ("remove".equals(action)) {
                    w.members.remove(body.optLong("target_id"));
                    w.invited.remove(body.optLong("target_id"));
                } else {
                    w.members.remove(user.id);
                    reply = "";
                }
            } else if (!allowed(ctx, user, workspaceId)) {
                return;
            } else if ("request_preferences".equals(action)) {
                preferencesOf(user.id).put("paused", body.optBoolean("paused"));
            } else if ("block_requests".equals(action)) {
                JSONArray blocked = new JSONArray();
                JSONArray old = preferencesOf(user.id).optJSONArray("blocked_user_ids");
                for (int i = 0; i < old.length(); i++) if (old.optLong(i) != body.optLong("target_id")) blocked.put(old.optLong(i));
                if (body.optBoolean("blocked")) blocked.put(body.optLong("target_id"));
                preferencesOf(user.id).put("blocked_user_ids", blocked);
            } else if ("ask".equals(action)) {
                if (!ask(ctx, user, workspaceId, body)) return;
            } else if (!itemAction(ctx, user, action, body)) {
                return;
            }
        }
        StandInServer.json(ctx, overview(user, reply));
    }

    boolean ask(Context ctx, StandInServer.User user, String workspaceId, JSONObject body) throws Exception {
        if (done.containsKey("ask/" + body.optString("request_id"))) return true;
        long recipient = body.optLong("recipient_id");
        JSONObject content = body.optJSONObject("content");
        JSONArray blocked = preferencesOf(recipient).optJSONArray("blocked_user_ids");
        if (s.usersById.get(recipient) == null || content == null || content.optString("question").trim().isEmpty()
                || has(blocked, user.id) || recipient != user.id && preferencesOf(recipient).optBoolean("paused")) {
            StandInServer.error(ctx, 400, "This request cannot be sent.");
            return false;
        }
        JSONObject item = new JSONObject().put("item_id", newId("req_")).put("workspace_id", workspaceId).put("state", "open")
                .put("creator_id", user.id).put("recipient_id", recipient).put("creator_username", user.username).put("recipient_username", username(recipient))
                .put("waiting_for_id", recipient).put("revision", 1).put("answer", "").put("response_reason", "").put("parent_item_id", body.optString("parent_item_id"))
                .put("content", content).put("unread", new JSONArray().put(recipient)).put("events", new JSONArray());
        items.put(item.getString("item_id"), item);
        done.put("ask/" + body.optString("request_id"), item.getString("item_id"));
        return true;
    }

    boolean itemAction(Context ctx, StandInServer.User user, String action, JSONObject body) throws Exception {
        JSONObject item = items.get(body.optString("item_id"));
        if (item == null || item.optLong("creator_id") != user.id && item.optLong("recipient_id") != user.id) {
            StandInServer.error(ctx, 404, "Request not found.");
            return false;
        }
        if (body.has("expected_revision") && body.optInt("expected_revision") != item.optInt("revision")) {
            StandInServer.error(ctx, 409, "This request changed. Review it before responding.");
            return false;
        }
        boolean recipient = item.optLong("recipient_id") == user.id;
        long other = recipient ? item.optLong("creator_id") : item.optLong("recipient_id");
        String text = body.optString("text", body.optString("answer", body.optString("reason")));
        if ("read_request".equals(action)) {
            JSONArray unread = new JSONArray();
            JSONArray old = item.optJSONArray("unread");
            for (int i = 0; i < old.length(); i++) if (old.optLong(i) != user.id) unread.put(old.optLong(i));
            item.put("unread", unread);
            return true;
        }
        String state = "answer".equals(action) ? "answered" : "complete".equals(action) ? "completed" : "decline_request".equals(action) ? "declined"
                : "start".equals(action) ? "in_progress" : "cancel".equals(action) ? "cancelled" : "request_message".equals(action) ? item.optString("state") : null;
        boolean open = Arrays.asList("open", "in_progress").contains(item.optString("state"));
        boolean permitted = "cancel".equals(action) ? item.optLong("creator_id") == user.id : "request_message".equals(action) || recipient;
        if (state == null || !open || !permitted) {
            StandInServer.error(ctx, 400, "This request cannot take that action.");
            return false;
        }
        item.put("state", state).put("revision", item.optInt("revision") + 1).put("unread", new JSONArray().put(other))
                .put("waiting_for_id", "request_message".equals(action) && !"update".equals(body.optString("message_kind")) ? other : 0);
        if (Arrays.asList("answer", "complete").contains(action)) item.put("answer", text);
        if ("decline_request".equals(action)) item.put("response_reason", text);
        JSONArray events = item.optJSONArray("events");
        events.put(new JSONObject().put("event_id", newId("evt_")).put("sequence", events.length() + 1).put("actor_id", user.id)
                .put("kind", "request_message".equals(action) ? body.optString("message_kind") : action).put("text", text)
                .put("reason_code", body.optString("reason_code")).put("created_at", now()));
        return true;
    }

    // ---- billing account (plans dialog) ----

    StandInServer.User billingUser(Context ctx) {
        StandInServer.User user = s.requireUser(ctx);
        if (user != null && (!"1".equals(ctx.header("X-EchoMind-Billing")) || !String.valueOf(user.id).equals(ctx.header("X-EchoMind-Billing-Owner")))) {
            StandInServer.error(ctx, 403, "Billing request refused.");
            return null;
        }
        return user;
    }

    /** The plans on sale and the caller's (unpaid) entitlement. */
    void billingAccount(Context ctx) throws Exception {
        StandInServer.User user = billingUser(ctx);
        if (user == null) return;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(("billing:" + user.id).getBytes(StandardCharsets.UTF_8));
        StringBuilder account = new StringBuilder();
        for (byte b : hash) account.append(String.format(Locale.ROOT, "%02x", b));
        JSONArray products = new JSONArray()
                .put(new JSONObject().put("id", "echomind_plus_monthly").put("base_plan_id", "monthly").put("tier", "plus"))
                .put(new JSONObject().put("id", "echomind_pro_monthly").put("base_plan_id", "monthly").put("tier", "pro"));
        JSONArray plans = new JSONArray()
                .put(new JSONObject().put("tier", "plus").put("name", "Plus").put("features", new JSONArray().put("More AI Agent turns each day")))
                .put(new JSONObject().put("tier", "pro").put("name", "Pro").put("features", new JSONArray().put("The largest AI Agent allowance")));
        StandInServer.ok(ctx, new JSONObject().put("user_id", user.id).put("google_account_id", account.toString()).put("plans", plans)
                .put("providers", new JSONObject().put("google", new JSONObject().put("sales_enabled", true).put("new_purchase_enabled", true)
                        .put("products", products).put("plan_change", new JSONObject().put("enabled", false)))));
    }

    /** No store purchase reaches the stand-in, so nothing verifies. */
    void billingVerify(Context ctx) {
        if (billingUser(ctx) != null) StandInServer.error(ctx, 402, "The purchase could not be verified.");
    }
}
