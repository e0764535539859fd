/*
 * An immutable chat message whose constructor turns missing strings and JSON into empty values.
 * fromJson accepts both snake_case and camelCase keys. It copies the metadata and folds the
 * top-level media URLs and client id into that copy, so later reads only look in metadata.
 * markFailed and withReactions build new instances that share JSON objects with the source.
 * createPendingVoice builds a local placeholder that is pending, has a negative id and has no
 * stored time.
 */
package app.ui;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatMessage {
    public final int id;
    public final int senderId;
    public final String content;
    public final String timestamp;
    public final String messageType;
    public final JSONObject metadata;
    /**
     * quote is the only JSON field left null when it is absent; the others become empty objects or
     * arrays.
     */
    public final JSONObject quote;
    public final JSONArray enhancements;
    public final JSONArray reactions;
    public final boolean pending;
    public final boolean failed;

    public ChatMessage(int id, int senderId, String content, String timestamp, String messageType,
            JSONObject metadata, JSONObject quote, JSONArray enhancements, JSONArray reactions, boolean pending,
            boolean failed) {
        this.id = id;
        this.senderId = senderId;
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

    public static ChatMessage fromJson(JSONObject item) {
        // timestamp is preferred over created_at. A value that reads as the text "null", in any
        // case, is cleared to empty.
        String message = item.optString("timestamp", item.optString("created_at", ""));
        if (message == null || "null".equalsIgnoreCase(message.trim())) {
            message = "";
        }
        JSONObject messageData = item.optJSONObject("metadata");
        if (messageData == null) {
            messageData = new JSONObject();
        } else {
            try {
                // The string round trip makes a separate copy, so the puts below do not change the
                // metadata object inside item.
                messageData = new JSONObject(messageData.toString());
            } catch (Exception e) {
                // Keep the original metadata object when the copy fails.
            }
        }
        try {
            // Each top-level value replaces the metadata entry of the same key only when it is
            // non-blank. A blank value leaves metadata's own entry as it was.
            String imageValue = item.optString("image_url", "");
            String audioValue = item.optString("audio_url", "");
            if (!imageValue.trim().isEmpty()) {
                messageData.put("image_url", imageValue);
            }
            if (!audioValue.trim().isEmpty()) {
                messageData.put("audio_url", audioValue);
            }
            String clientId = item.optString("client_message_id", "");
            if (!clientId.trim().isEmpty()) {
                messageData.put("client_message_id", clientId);
            }
        } catch (Exception e) {
            // Entries that cannot be stored are skipped.
        }
        int messageIdx = item.optInt("id", 0);
        // Missing ids become 0. When both keys are present, sender_id wins over senderId.
        int senderIdx = item.optInt("sender_id", item.optInt("senderId", 0));
        String contentValue = item.optString("content", "");
        String datestampValue = message;
        String messageTypeValue = item.optString("message_type", item.optString("messageType", ""));
        JSONObject metadataObj = messageData;
        JSONObject quoteObj = item.optJSONObject("quote");
        JSONArray enhancementsArr = item.optJSONArray("enhancements");
        JSONArray reactionsArr = item.optJSONArray("reactions");
        boolean isPending = item.optBoolean("pending", false);
        boolean isFailed = item.optBoolean("failed", false);

        return new ChatMessage(messageIdx, senderIdx, contentValue, datestampValue, messageTypeValue, metadataObj, quoteObj, enhancementsArr, reactionsArr, isPending, isFailed);
    }

    public static ChatMessage markFailed(ChatMessage item) {
        // A null input gives id -1, sender 0 and empty fields. In every case the timestamp becomes
        // "Failed", pending becomes false and failed becomes true.
        int id = item == null ? -1 : item.id;
        int senderId = item == null ? 0 : item.senderId;
        String content = item == null ? "" : item.content;
        JSONObject metadata = item == null ? new JSONObject() : item.metadata;
        JSONObject quote = item == null ? null : item.quote;
        JSONArray enhancements = item == null ? new JSONArray() : item.enhancements;
        JSONArray reactions = item == null ? new JSONArray() : item.reactions;
        return new ChatMessage(id, senderId, content, "Failed",
                item != null ? item.messageType : "",
                metadata, quote, enhancements, reactions, false, true);
    }

    public final ChatMessage withReactions(JSONArray newReactions) {
        JSONArray effectiveReactions = newReactions == null ? new JSONArray() : newReactions;
        ChatMessage updatedMessage = new ChatMessage(this.id, this.senderId, this.content,
                this.timestamp, this.messageType, this.metadata, this.quote,
                this.enhancements, effectiveReactions, this.pending, this.failed);
        return updatedMessage;
    }

    public static ChatMessage createPendingVoice(
            int senderId, String clientId, String content,
            String uploadToken, String language, String localAudioPath,
            String audioUrl) {
        // While the message is pending, the timestamp holds status text instead of a time.
        String timestamp = "Sending voice...";
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("client_message_id", clientId);
            metadata.put("upload_token", uploadToken);
            metadata.put("language", language);
            metadata.put("local_audio_path", localAudioPath);
            metadata.put("audio_url", audioUrl);
        } catch (Exception e) {
            // Entries that cannot be stored are skipped.
        }
        // Negative temporary id for a message that is not stored yet.
        int randomMessageId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        // For example, a time of 1700000000123 ms mod 2147483647 is 1340435346, giving id
        // -1340435346. The max with 1 keeps a zero remainder negative, as -1.
        int newMessageId = -Math.max(1, randomMessageId);
        String messageType = "voice";
        JSONArray emptyEnhancements = new JSONArray();
        JSONArray emptyReactions = new JSONArray();
        ChatMessage foundItem = new ChatMessage(newMessageId, senderId, content, timestamp, messageType, metadata, null, emptyEnhancements, emptyReactions, true, false);
        return foundItem;
    }

    public final String getClientMessageId() {
        // Returns an empty string when the entry is absent or blank.
        return metadata.optString("client_message_id", "").trim();
    }

    public final String getLocalAudioPath() {
        return metadata.optString("local_audio_path", "").trim();
    }

    public final String getEnhancementAudioUrl(String languageCode, String actionType) {
        // Language is trimmed and lowercased with Locale.ROOT; action is only trimmed. If either
        // ends up blank, the method returns "" before any lookup. Otherwise, " EN " with "speak"
        // reads enhancement_audio.en.speak.
        String language = languageCode == null ? "" : languageCode.trim().toLowerCase(Locale.ROOT);
        String action = actionType == null ? "" : actionType.trim();
        if (language.isEmpty() || action.isEmpty()) {
            return "";
        }
        String targetLanguage = language;

        String targetAction = action;
        JSONObject enhancementsObj = metadata.optJSONObject("enhancement_audio");
        return enhancementsObj == null ? "" : enhancementsObj.optJSONObject(targetLanguage) == null ? "" : enhancementsObj.optJSONObject(targetLanguage).optString(targetAction, "").trim();
    }
}
