/*
 * The AI chat part's calls on the stand-in: conversations with their messages, enhancements and
 * voice files, memory items, all kept in memory and answered on the chat socket (/ws/friends), with
 * delta sync events for the conversations and messages;
 * GET /api/speech/status, POST /api/explain with its poll, and the stored audio under /audio/.
 * The "AI" answers are worked out from what the user sent.
 */
package server;

import io.javalin.http.Context;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the chat socket messages and a few HTTP routes from in-memory maps, with made-up replies,
 * transcripts, enhancements and explanations computed from what the client sent instead of from
 * any speech or language service. register wires each socket message type and route to a handler
 * on one shared instance, so all connections see the same conversations, memory lists, stored
 * audio and explain jobs. Handlers that touch a conversation first go through own or a similar
 * owner check, and each new message bumps the shared SEQUENCE and pushes upsert sync events to the
 * owner. Voiced answers are short silent WAV files kept under a date/file key. An explain job is
 * finished when it is posted and is removed on its first poll, so a second poll of the same id
 * gets a 404.
 */
final class ChatRoutes {

    static final AtomicLong SEQUENCE = new AtomicLong();

    static final class Conversation {
        final String id;
        final long userId;
        String title;
        String updatedAt = Instant.now().toString();
        /** Orders conversations newest first even when two updates share a clock tick. */
        long updatedSeq = SEQUENCE.incrementAndGet();
        final List<JSONObject> messages = new ArrayList<>();
        final List<String> memory = new ArrayList<>();

        Conversation(String id, long userId, String title) {
            this.id = id;
            this.userId = userId;
            this.title = title;
        }
    }

    final StandInServer s;
    final Map<String, Conversation> conversations = new ConcurrentHashMap<>();
    final Map<Long, List<String>> userMemory = new ConcurrentHashMap<>();
    final Map<String, byte[]> audio = new ConcurrentHashMap<>();
    final Map<String, JSONObject> explainJobs = new ConcurrentHashMap<>();

    private ChatRoutes(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        ChatRoutes r = new ChatRoutes(s);
        s.socketHandlers.put("get_conversations", r::list);
        s.socketHandlers.put("create_conversation", r::create);
        s.socketHandlers.put("load_conversation", (c, m) -> r.page(c, m, "conversation_loaded"));
        s.socketHandlers.put("get_older_messages", (c, m) -> r.page(c, m, "conversation_older"));
        s.socketHandlers.put("rename_conversation", r::rename);
        s.socketHandlers.put("ai_title_conversation", r::aiTitle);
        s.socketHandlers.put("delete_conversation", r::delete);
        s.socketHandlers.put("text_message", r::text);
        s.socketHandlers.put("audio_chunk", r::audioChunk);
        s.socketHandlers.put("refetch_language_for_message", r::enhance);
        s.socketHandlers.put("refetch_language_voice_for_message", r::enhancementVoice);
        s.socketHandlers.put("delete_enhancement_for_message", r::deleteEnhancement);
        s.socketHandlers.put("get_memory_items", r::memoryItems);
        s.socketHandlers.put("add_user_memory_item", (c, m) -> r.addMemory(c, m, false));
        s.socketHandlers.put("add_conversation_memory_item", (c, m) -> r.addMemory(c, m, true));
        s.socketHandlers.put("compact_user_memory", (c, m) -> r.compact(c, m, false));
        s.socketHandlers.put("compact_conversation_memory", (c, m) -> r.compact(c, m, true));
        s.app.get("/api/speech/status", r::speechStatus);
        s.app.post("/api/explain", r::explain);
        s.app.get("/api/explain/{job}", r::explainPoll);
        s.app.get("/audio/{date}/{file}", r::audioFile);
    }

    static JSONObject frame(String type) throws Exception {
        return new JSONObject().put("type", type);
    }

    /** The user's own conversation, or null after an error frame. */
    Conversation own(StandInServer.Connection c, JSONObject m) throws Exception {
        Conversation conversation = conversations.get(m.optString("conversation_id"));
        if (conversation == null || conversation.userId != c.user.id) {
            c.send(frame("error").put("message", "Conversation not found."));
            return null;
        }
        return conversation;
    }

    List<Conversation> conversationsOf(long userId) throws Exception {
        List<Conversation> list = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (conversation.userId == userId) list.add(conversation);
        }
        list.sort((a, b) -> Long.compare(b.updatedSeq, a.updatedSeq));
        return list;
    }

    JSONObject summary(Conversation conversation) throws Exception {
        return new JSONObject().put("id", conversation.id).put("title", conversation.title)
                .put("updated_at", conversation.updatedAt).put("message_count", conversation.messages.size());
    }

    void list(StandInServer.Connection c, JSONObject m) throws Exception {
        List<Conversation> all = conversationsOf(c.user.id);
        int offset = Math.max(0, m.optInt("offset", 0));
        int limit = Math.max(1, m.optInt("limit", 20));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            page.put(summary(all.get(i)));
        }
        c.send(frame("conversations_list").put("conversations", page).put("offset", offset)
                .put("next_offset", offset + page.length()).put("total", all.size()).put("has_more", offset + page.length() < all.size()));
    }

    void create(StandInServer.Connection c, JSONObject m) throws Exception {
        String title = m.optString("title", "").trim();
        Conversation conversation = new Conversation("conv-" + s.ids.incrementAndGet(), c.user.id, title.isEmpty() ? "New Conversation" : title);
        conversations.put(conversation.id, conversation);
        sync(conversation);
        c.send(frame("conversation_created").put("conversation_id", conversation.id));
    }

    /** Newest messages first page, or the page before before_id; sent oldest first. */
    void page(StandInServer.Connection c, JSONObject m, String type) throws Exception {
        Conversation conversation = own(c, m);
        if (conversation == null) return;
        int beforeId = m.optInt("before_id", 0);
        int limit = Math.max(1, m.optInt("limit", 20));
        List<JSONObject> older = new ArrayList<>();
        for (JSONObject message : conversation.messages) {
            if (beforeId <= 0 || message.getInt("id") < beforeId) older.add(message);
        }
        List<JSONObject> page = older.subList(Math.max(0, older.size() - limit), older.size());
        boolean more = page.size() < older.size();
        c.send(frame(type).put("conversation_id", conversation.id).put("messages", new JSONArray(page))
                .put("has_more", more).put("next_before_id", page.isEmpty() ? 0 : page.get(0).getInt("id")));
    }

    void rename(StandInServer.Connection c, JSONObject m) throws Exception {
        Conversation conversation = own(c, m);
        String title = m.optString("title", "").trim();
        if (conversation != null && !title.isEmpty()) {
            conversation.title = title;
            sync(conversation);
        }
    }

    /** The title is the user's first message, shortened to its first words. */
    void aiTitle(StandInServer.Connection c, JSONObject m) throws Exception {
        Conversation conversation = own(c, m);
        if (conversation == null) return;
        for (JSONObject message : conversation.messages) {
            if ("user".equals(message.optString("type"))) {
                String[] words = message.optString("content").trim().split("\\s+");
                StringBuilder title = new StringBuilder();
                for (int i = 0; i < Math.min(5, words.length); i++) {
                    title.append(i == 0 ? "" : " ").append(words[i]);
                }
                if (title.length() > 0) conversation.title = Character.toUpperCase(title.charAt(0)) + title.substring(1);
                break;
            }
        }
        sync(conversation);
        list(c, new JSONObject());
    }

    void delete(StandInServer.Connection c, JSONObject m) throws Exception {
        Conversation conversation = own(c, m);
        if (conversation == null) return;
        conversations.remove(conversation.id);
        s.syncEvent(Set.of(c.user.id), "chat", "conversation", conversation.id, "delete", new JSONObject().put("conversation_id", conversation.id));
        c.send(frame("conversation_deleted").put("conversation_id", conversation.id));
    }

    JSONObject addMessage(Conversation conversation, String type, String content, String clientMessageId, String voiceModel) throws Exception {
        JSONObject message = new JSONObject().put("id", (int) s.ids.incrementAndGet()).put("type", type)
                .put("content", content).put("timestamp", Instant.now().toString()).put("voice_model", voiceModel)
                .put("client_message_id", clientMessageId).put("enhancements", new JSONArray());
        conversation.messages.add(message);
        conversation.updatedAt = Instant.now().toString();
        conversation.updatedSeq = SEQUENCE.incrementAndGet();
        sync(conversation, message);
        return message;
    }

    /** Delta events for the owner's devices: each message as it stands now, then the conversation. */
    void sync(Conversation conversation, JSONObject... messages) throws Exception {
        Set<Long> owner = Set.of(conversation.userId);
        for (JSONObject message : messages) {
            s.syncEvent(owner, "chat", "chat_message", String.valueOf(message.getInt("id")), "upsert", new JSONObject().put("conversation_id", conversation.id)
                    .put("message_id", message.getInt("id")).put("message", new JSONObject(message.toString())));
        }
        s.syncEvent(owner, "chat", "conversation", conversation.id, "upsert", new JSONObject().put("conversation_id", conversation.id).put("conversation", summary(conversation)));
    }

    /** EchoMind's answer, made from the words it was sent and what it remembers. */
    String reply(Conversation conversation, String text) throws Exception {
        String[] words = text.trim().split("\\s+");
        String longest = "";
        for (String word : words) {
            String clean = word.replaceAll("[^\\p{L}\\p{N}'-]", "");
            if (clean.length() > longest.length()) longest = clean;
        }
        String answer = "You said \"" + text.trim() + "\" (" + words.length + (words.length == 1 ? " word" : " words") + ")."
                + (longest.isEmpty() ? "" : " Tell me more about \"" + longest.toLowerCase(Locale.ROOT) + "\".");
        List<String> memory = conversation.memory;
        return memory.isEmpty() ? answer : answer + " I remember: " + memory.get(memory.size() - 1) + ".";
    }

    static boolean consented(StandInServer.Connection c, JSONObject m) throws Exception {
        if (m.optBoolean("ai_processing", false)) return true;
        c.send(frame("error").put("message", "AI processing needs your consent."));
        return false;
    }

    void text(StandInServer.Connection c, JSONObject m) throws Exception {
        String clientMessageId = m.optString("client_message_id", "");
        Conversation conversation = conversations.get(m.optString("conversation_id"));
        if (conversation == null || conversation.userId != c.user.id) {
            c.send(frame("text_message_failed").put("conversation_id", m.optString("conversation_id"))
                    .put("client_message_id", clientMessageId).put("retryable", false).put("message", "Conversation not found."));
            return;
        }
        if (!consented(c, m)) return;
        String text = m.optString("text", "").trim();
        c.send(frame("text_message_status").put("stage", "saving"));
        JSONObject mine = null;
        JSONObject answer = null;
        for (int i = 0; !clientMessageId.isEmpty() && i < conversation.messages.size(); i++) {
            JSONObject message = conversation.messages.get(i);
            if ("user".equals(message.optString("type")) && clientMessageId.equals(message.optString("client_message_id"))) {
                mine = message;
                answer = i + 1 < conversation.messages.size() ? conversation.messages.get(i + 1) : null;
            }
        }
        boolean duplicate = mine != null;
        if (!duplicate) mine = addMessage(conversation, "user", text, clientMessageId, "");
        c.send(frame("text_message_ack").put("conversation_id", conversation.id).put("message", mine).put("duplicate", duplicate));
        if (answer == null) {
            c.send(frame("text_message_status").put("stage", "thinking"));
            answer = addMessage(conversation, "ai", reply(conversation, text), clientMessageId, "aiano");
        }
        c.send(frame("text_message_complete").put("conversation_id", conversation.id).put("client_message_id", clientMessageId)
                .put("user_message", mine).put("ai_message", answer));
    }

    JSONObject storeAudio(byte[] bytes, String extension) throws Exception {
        String date = LocalDate.now().toString();
        String file = UUID.randomUUID().toString().replace("-", "") + extension;
        audio.put(date + "/" + file, bytes);
        return new JSONObject().put("audio_file", file).put("current_date", date);
    }

    /** A short silent WAV: what the stand-in's text to speech says. */
    static byte[] silence(int millis) throws Exception {
        int samples = 8000 * millis / 1000;
        byte[] wav = new byte[44 + samples * 2];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        return wav;
    }

    /** One voice turn: the recording is kept, transcribed, answered and the answer voiced. */
    void audioChunk(StandInServer.Connection c, JSONObject m) throws Exception {
        Conversation conversation = own(c, m);
        if (conversation == null || !consented(c, m)) return;
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(m.optString("data", ""));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        long durationMs = m.optLong("duration_ms", 0);
        if (bytes.length == 0 || durationMs < 300) {
            c.send(frame("no_transcription").put("message", "No speech was heard in the recording."));
            return;
        }
        String clientMessageId = m.optString("client_message_id", "");
        String transcript = m.optString("client_transcript", "").trim();
        if (transcript.isEmpty()) {
            transcript = String.format(Locale.ROOT, "Voice message of %.1f seconds", durationMs / 1000.0);
        }
        JSONObject mine = addMessage(conversation, "user", transcript, clientMessageId, "");
        JSONObject stored = storeAudio(bytes, ".webm");
        mine.put("audio_file_path", "/audio/" + stored.getString("current_date") + "/" + stored.getString("audio_file"))
                .put("current_date", stored.getString("current_date"));
        c.send(frame("transcription").put("message_id", mine.getInt("id")).put("text", transcript).put("client_message_id", clientMessageId));
        c.send(frame("user_audio_ready").put("conversation_id", conversation.id).put("message_id", mine.getInt("id"))
                .put("client_message_id", clientMessageId).put("audio_file", stored.getString("audio_file"))
                .put("current_date", stored.getString("current_date")));
        JSONObject answer = addMessage(conversation, "ai", reply(conversation, transcript), clientMessageId, "aiano");
        c.send(frame("ai_response").put("conversation_id", conversation.id).put("message_id", answer.getInt("id"))
                .put("client_message_id", clientMessageId).put("response", new JSONObject()
                        .put("voicechatbot", new JSONObject().put("reply", answer.getString("content")).put("silence", false))
                        .put("enhancements", new JSONArray())));
        JSONObject voice = storeAudio(silence(200), ".wav");
        answer.put("audio_file_path", voice.getString("audio_file")).put("current_date", voice.getString("current_date"));
        c.send(frame("tts_ready").put("conversation_id", conversation.id).put("message_id", answer.getInt("id"))
                .put("audio_file", voice.getString("audio_file")).put("current_date", voice.getString("current_date")));
        sync(conversation, mine, answer);
    }

    /** The message with this id in one of the user's conversations, or null after an error frame. */
    JSONObject message(StandInServer.Connection c, int messageId) throws Exception {
        for (Conversation conversation : conversationsOf(c.user.id)) {
            for (JSONObject message : conversation.messages) {
                if (message.getInt("id") == messageId) return message;
            }
        }
        c.send(frame("error").put("message", "Message not found."));
        return null;
    }

    JSONObject enhancement(JSONObject message, String type, boolean create) throws Exception {
        JSONArray list = message.getJSONArray("enhancements");
        for (int i = 0; i < list.length(); i++) {
            if (type.equals(list.getJSONObject(i).optString("type"))) return list.getJSONObject(i);
        }
        if (!create) return null;
        JSONObject entry = new JSONObject().put("type", type).put("data", new JSONObject());
        list.put(entry);
        return entry;
    }

    /** An enhancement names the message's words in the asked language, one per line. */
    void enhance(StandInServer.Connection c, JSONObject m) throws Exception {
        JSONObject message = consented(c, m) ? message(c, m.optInt("message_id")) : null;
        String type = m.optString("enhancement_type", "").trim().toLowerCase(Locale.ROOT);
        if (message == null || type.isEmpty()) return;
        JSONObject data = enhancement(message, type, true).getJSONObject("data");
        data.put("text", "[" + type + "] " + message.optString("content")).put("word_count", message.optString("content").trim().split("\\s+").length);
        c.send(frame(type + "_enhancement_for_message").put("message_id", message.getInt("id")).put("enhancement_data", data));
    }

    void enhancementVoice(StandInServer.Connection c, JSONObject m) throws Exception {
        JSONObject message = consented(c, m) ? message(c, m.optInt("message_id")) : null;
        String type = m.optString("enhancement_type", "").trim().toLowerCase(Locale.ROOT);
        JSONObject entry = message == null ? null : enhancement(message, type, false);
        if (entry == null) {
            c.send(frame("error").put("message", "Fetch the enhancement before its voice."));
            return;
        }
        JSONObject voice = storeAudio(silence(300), ".wav").put("voice_model", m.optString("voice_model", "aiano"));
        for (String key : voice.keySet()) {
            entry.getJSONObject("data").put(key, voice.get(key));
        }
        c.send(frame("enhancement_tts_ready_for_message").put("message_id", message.getInt("id")).put("enhancement_type", type)
                .put("audio_file", voice.getString("audio_file")).put("current_date", voice.getString("current_date"))
                .put("voice_model", voice.getString("voice_model")));
    }

    void deleteEnhancement(StandInServer.Connection c, JSONObject m) throws Exception {
        JSONObject message = message(c, m.optInt("message_id"));
        String type = m.optString("enhancement_type", "");
        if (message == null) return;
        JSONArray list = message.getJSONArray("enhancements");
        for (int i = list.length() - 1; i >= 0; i--) {
            if (type.equals(list.getJSONObject(i).optString("type"))) list.remove(i);
        }
        c.send(frame("enhancement_deleted").put("message_id", message.getInt("id")).put("enhancement_type", type));
    }

    List<String> memoryOf(long userId) throws Exception {
        return userMemory.computeIfAbsent(userId, id -> new ArrayList<>());
    }

    static JSONArray items(List<String> memory) throws Exception {
        JSONArray items = new JSONArray();
        for (String content : memory) {
            items.put(new JSONObject().put("content", content));
        }
        return items;
    }

    void memoryItems(StandInServer.Connection c, JSONObject m) throws Exception {
        Conversation conversation = conversations.get(m.optString("conversation_id"));
        boolean own = conversation != null && conversation.userId == c.user.id;
        c.send(frame("memory_items_loaded").put("user_items", items(memoryOf(c.user.id)))
                .put("conversation_items", items(own ? conversation.memory : new ArrayList<>())));
    }

    void addMemory(StandInServer.Connection c, JSONObject m, boolean conversationItem) throws Exception {
        String content = m.optString("content", "").trim();
        Conversation conversation = conversationItem ? own(c, m) : null;
        if (content.isEmpty() || conversationItem && conversation == null) return;
        (conversationItem ? conversation.memory : memoryOf(c.user.id)).add(content);
        c.send(frame(conversationItem ? "conversation_memory_item_added" : "user_memory_item_added").put("content", content));
    }

    /** Items past the threshold are folded, oldest first, into one summary item. */
    static int fold(List<String> memory, int threshold) throws Exception {
        if (memory.size() <= threshold) return 0;
        int folded = memory.size() - threshold + 1;
        StringBuilder summary = new StringBuilder("Summary: ");
        Iterator<String> it = memory.iterator();
        for (int i = 0; i < folded; i++) {
            summary.append(i == 0 ? "" : "; ").append(it.next());
            it.remove();
        }
        memory.add(0, summary.toString());
        return folded;
    }

    void compact(StandInServer.Connection c, JSONObject m, boolean conversationScope) throws Exception {
        int threshold = Math.max(1, m.optInt("threshold", conversationScope ? 5 : 10));
        int folded = 0;
        if (!conversationScope) {
            folded = fold(memoryOf(c.user.id), threshold);
        } else if (m.has("conversation_id")) {
            Conversation conversation = own(c, m);
            if (conversation == null) return;
            folded = fold(conversation.memory, threshold);
        } else {
            for (Conversation conversation : conversationsOf(c.user.id)) {
                folded += fold(conversation.memory, threshold);
            }
        }
        c.send(frame("memory_compacted").put("scope", conversationScope ? "conversation" : "user").put("folded", folded));
    }

    void speechStatus(Context ctx) throws Exception {
        if (s.requireUser(ctx) == null) return;
        JSONObject available = new JSONObject().put("available", true);
        StandInServer.ok(ctx, new JSONObject().put("services", new JSONObject().put("stt", available).put("tts", available)));
    }

    /** A word-by-word explanation of the text, ready on the first poll; text in the reader's own language has none. */
    JSONObject explanation(JSONObject request) throws Exception {
        String text = request.optString("text", "").trim();
        String source = request.optString("source_lang", "");
        String tongue = request.optString("mother_tongue", "");
        if (!text.matches("(?s).*\\p{L}.*") || source.equalsIgnoreCase(tongue)) {
            return new JSONObject().put("status", "error").put("error", "Nothing to explain in this language.");
        }
        JSONArray vocabulary = new JSONArray();
        for (String word : text.split("\\s+")) {
            String clean = word.replaceAll("[^\\p{L}\\p{N}'-]", "");
            if (!clean.isEmpty() && vocabulary.length() < 8) {
                vocabulary.put(new JSONObject().put("word", clean).put("meaning", clean.length() + " letters").put("notes", ""));
            }
        }
        return new JSONObject().put("status", "ready").put("explanation", new JSONObject()
                .put("title", text.length() > 40 ? text.substring(0, 40) : text)
                .put("summary", "A " + source + " text of " + text.split("\\s+").length + " words, explained for a " + tongue + " speaker.")
                .put("vocabulary", vocabulary).put("grammar_points", new JSONArray()).put("usage_notes", new JSONArray())
                .put("gloss", text).put("level", text.length() > 80 ? "B2" : "A2").put("warnings", new JSONArray()));
    }

    void explain(Context ctx) throws Exception {
        JSONObject request = StandInServer.body(ctx);
        if (request.optString("text", "").trim().isEmpty() || request.optString("source_lang", "").isEmpty()) {
            StandInServer.error(ctx, 400, "Text and language are required.");
            return;
        }
        if (ctx.cookie("echomind_explain_visitor") == null) {
            ctx.cookie("echomind_explain_visitor", UUID.randomUUID().toString());
        }
        String job = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(s.ids.incrementAndGet());
        explainJobs.put(job, explanation(request));
        StandInServer.json(ctx, new JSONObject().put("status", "pending").put("job_id", job));
    }

    void explainPoll(Context ctx) throws Exception {
        JSONObject result = explainJobs.remove(ctx.pathParam("job"));
        if (result == null) {
            StandInServer.error(ctx, 404, "Unknown explanation job.");
            return;
        }
        StandInServer.json(ctx, result);
    }

    void audioFile(Context ctx) throws Exception {
        byte[] bytes = audio.get(ctx.pathParam("date") + "/" + ctx.pathParam("file"));
        if (bytes == null) {
            StandInServer.error(ctx, 404, "No such audio.");
            return;
        }
        ctx.contentType(ctx.pathParam("file").endsWith(".wav") ? "audio/wav" : "audio/webm").result(bytes);
    }
}
