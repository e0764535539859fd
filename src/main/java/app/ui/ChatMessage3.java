/*
 * Holds one chat message as an immutable record built from server JSON. fromJson accepts alternate
 * key spellings, works on a copy of the metadata into which it folds the client id and media URLs,
 * and marks stale unsent messages as failed. The constructor then replaces null text and
 * collections with empty values, so only quote can be null. buildOutboxPayload produces metadata
 * for a locally queued media message, and the durable_outbox flag it sets is what fromJson and
 * isOutboxItem later test.
 */
package app.ui;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatMessage3 {
    public final int messageId;
    public final int senderId;
    public final String senderUsername;
    public final String content;
    public final String timestamp;
    public final String messageType;
    public final JSONObject metadata;
    public final JSONObject quote;
    public final JSONArray enhancements;
    public final JSONArray reactions;
    public final boolean pending;
    public final boolean failed;

    public ChatMessage3(int messageId, int senderId, String senderUsername, String content, String timestamp, String messageType, JSONObject metadata, JSONObject quote, JSONArray enhancements, JSONArray reactions, boolean pending, boolean failed) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.senderUsername = senderUsername == null ? "" : senderUsername;
        this.content = content == null ? "" : content;
        this.timestamp = timestamp == null ? "" : timestamp;
        this.messageType = messageType == null ? "" : messageType;
        this.metadata = metadata == null ? new JSONObject() : metadata;
        this.quote = quote;
        this.enhancements = enhancements == null ? new JSONArray() : enhancements;
        this.reactions = reactions == null ? new JSONArray() : reactions;
        this.pending = pending;
        this.failed = failed;
    }

    /**
     * Every null argument becomes an empty string except language, which defaults to auto, and
     * mimeType, which is passed as is. With org.json a null value removes the key, so a null
     * mimeType leaves mime_type absent. Any exception is swallowed and the payload built so far is
     * returned.
     */
    public static JSONObject buildOutboxPayload(String clientMessageId, String localMediaPath, String filename, String mimeType, String outboxStage, String uploadToken, String language, String audioUrl) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("client_message_id", clientMessageId == null ? "" : clientMessageId.trim());
            payload.put("local_media_path", localMediaPath == null ? "" : localMediaPath);
            payload.put("filename", filename == null ? "" : filename);
            payload.put("mime_type", mimeType);
            payload.put("outbox_stage", outboxStage == null ? "" : outboxStage);
            payload.put("upload_token", uploadToken == null ? "" : uploadToken);
            payload.put("language", language == null ? "auto" : language);
            payload.put("audio_url", audioUrl == null ? "" : audioUrl);
            payload.put("durable_outbox", true);
        } catch (Exception ignored) {
        }
        return payload;
    }

    public static ChatMessage3 fromJson(JSONObject json) {
        int id = json.optInt("id", 0);
        String timestamp = json.optString("timestamp", json.optString("created_at", ""));
        // A timestamp whose trimmed text is null in any letter case is treated as missing and
        // stored as an empty string.
        if ("null".equalsIgnoreCase(timestamp == null ? "" : timestamp.trim())) {
            timestamp = "";
        }
        JSONObject metadata = json.optJSONObject("metadata");
        try {
            // Works on a copy made from the text form, so the puts below do not change the object
            // inside the caller's JSON.
            metadata = metadata == null ? new JSONObject() : new JSONObject(metadata.toString());
            // A top-level client_message_id wins over the one already in metadata, and a blank
            // value is not written.
            String clientMessageId = json.optString("client_message_id", metadata.optString("client_message_id", ""));
            if (!clientMessageId.trim().isEmpty()) {
                metadata.put("client_message_id", clientMessageId.trim());
            }
            String imageUrl = json.optString("image_url", "").trim();
            String audioUrl = json.optString("audio_url", "").trim();
            if (!imageUrl.isEmpty()) {
                metadata.put("image_url", imageUrl);
            }
            if (!audioUrl.isEmpty()) {
                metadata.put("audio_url", audioUrl);
            }
        } catch (Exception ignored) {
            if (metadata == null) metadata = new JSONObject();
        }
        boolean pending = json.optBoolean("pending", false);
        boolean failed = json.optBoolean("failed", false);
        // A message that is pending, not failed and lacks durable_outbox counts as a send that
        // never finished when its id is negative or its timestamp starts with Sending. For
        // example, pending true with id -3 gives failed true and the timestamp Failed to send.
        // With durable_outbox set, the same message stays pending.
        if (pending && !failed && !metadata.optBoolean("durable_outbox", false) && (id < 0 || timestamp.startsWith("Sending"))) {
            failed = true;
            timestamp = "Failed to send";
        }
        // Each field tries the snake_case key first and the camelCase or short key second, and
        // message_type falls back to text.
        return new ChatMessage3(
                id,
                json.optInt("sender_id", json.optInt("senderId", 0)),
                json.optString("sender_username", json.optString("username", "")),
                json.optString("content", ""),
                timestamp,
                json.optString("message_type", json.optString("messageType", "text")),
                metadata,
                json.optJSONObject("quote"),
                json.optJSONArray("enhancements"),
                json.optJSONArray("reactions"),
                pending,
                failed
        );
    }

    public final String getClientMessageId() {
        return metadata.optString("client_message_id", "").trim();
    }

    public final String getEnhancementAudioText(String languageCode, String textKey) {
        // Looks up metadata.enhancement_audio, then the lowercased trimmed language, then the
        // trimmed key, so ("EN ", "summary") reads enhancement_audio.en.summary. A blank argument
        // or any missing level yields an empty string.
        String language = languageCode == null ? "" : languageCode.trim().toLowerCase(Locale.ROOT);
        String key = textKey == null ? "" : textKey.trim();
        if (language.isEmpty() || key.isEmpty()) return "";
        JSONObject enhancementAudio = metadata.optJSONObject("enhancement_audio");
        JSONObject byLanguage = enhancementAudio == null ? null : enhancementAudio.optJSONObject(language);
        return byLanguage == null ? "" : byLanguage.optString(key, "").trim();
    }

    public final boolean isOutboxItem() {
        String clientId = getClientMessageId();
        // The flag or either native group prefix on the client id is enough, so prefixed items
        // match even without the flag.
        return metadata.optBoolean("durable_outbox", false)
                || clientId.startsWith("native-group-image-")
                || clientId.startsWith("native-group-voice-");
    }
}
