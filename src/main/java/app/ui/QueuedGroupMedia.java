/*
 * Record of one queued group image or voice message, stored as JSON and read back by fromJson.
 * fromJson returns null for any record whose kind, id prefix, stage, media or voice data do not
 * agree. The constructor normalizes strings and bounds numbers, and toJson writes the same keys
 * that fromJson reads.
 */
package app.ui;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A durable local group-media job.
 */
public final class QueuedGroupMedia {

    public final String messageId;
    public final String kind;
    public final String groupId;
    public final String stage;
    public final QueuedMediaFile media;
    public final String uploadToken;
    public final String transcript;
    public final String language;
    public final String audioUrl;
    public final long createdAtMs;
    public final int attempts;
    public final String lastError;

    public QueuedGroupMedia(
            String messageId, String kind, String groupId, String stage,
            QueuedMediaFile media, String uploadToken, String transcript,
            String language, String audioUrl, long createdAtMs, int attempts,
            String lastError
    ) {
        this.messageId = messageId;
        this.kind = kind;
        this.groupId = groupId;
        this.stage = stage;
        this.media = media;
        // Optional strings are trimmed, with null made empty, and language falls back to auto when
        // blank.
        this.uploadToken = EchoMindRepository2.trimOrEmpty(uploadToken);
        this.transcript = EchoMindRepository2.trimOrEmpty(transcript);
        String resolvedLanguage = EchoMindRepository2.trimOrEmpty(language);
        this.language = resolvedLanguage.isEmpty() ? "auto" : resolvedLanguage;
        this.audioUrl = EchoMindRepository2.trimOrEmpty(audioUrl);
        // createdAtMs is at least 1 and attempts at least 0, so a bad stored count cannot go
        // negative.
        this.createdAtMs = Math.max(1L, createdAtMs);
        this.attempts = Math.max(0, attempts);
        String resolvedError = EchoMindRepository2.trimOrEmpty(lastError);
        // lastError keeps at most 500 characters, so a long error cannot grow the stored record
        // without limit.
        this.lastError = resolvedError.length() > 500 ? resolvedError.substring(0, 500) : resolvedError;
    }

    public static QueuedGroupMedia fromJson(JSONObject object, File queueDir) {
        if (object == null) return null;
        String messageId =
                EchoMindRepository2.validGroupMediaId(object.optString("client_message_id", ""));
        String kind = EchoMindRepository2.trimOrEmpty(object.optString("kind", ""));
        String groupId = EchoMindRepository2.trimOrEmpty(object.optString("group_id", ""));
        String stage = EchoMindRepository2.trimOrEmpty(object.optString("stage", ""));
        long createdAtMs = object.optLong("created_at_ms", 0);
        // The id prefix must match the kind. Any kind other than image or voice fails this check,
        // so only those two kinds pass.
        boolean validId =
                "image".equals(kind) && messageId.startsWith("native-group-image-") ||
                        "voice".equals(kind) && messageId.startsWith("native-group-voice-");
        // Image jobs are valid only at upload; voice jobs are valid at transcribe, review or send.
        boolean validStage = "image".equals(kind)
                ? "upload".equals(stage)
                : "transcribe".equals(stage) || "review".equals(stage)
                || "send".equals(stage);
        if (messageId.isEmpty() || groupId.isEmpty() || createdAtMs <= 0
                || !validId || !validStage) {
            return null;
        }

        JSONObject mediaJson = object.optJSONObject("media");
        QueuedMediaFile media = null;
        // Media files live in a folder named after the message id inside queueDir, under their
        // stored name, for example queueDir/native-group-voice-7/audio.
        File mediaRoot = new File(queueDir, messageId);
        if (mediaJson != null) {
            String storedName = EchoMindRepository2.trimOrEmpty(mediaJson.optString("stored_name", ""));
            String fileName = EchoMindRepository2.trimOrEmpty(mediaJson.optString("file_name", ""));
            String mimeType = EchoMindRepository2.trimOrEmpty(mediaJson.optString("mime_type", ""));
            long sizeBytes = mediaJson.optLong("size_bytes", 0);
            // Media is kept only if its stored name is image or audio, its file and MIME names are
            // non-empty, and its size is positive; otherwise the whole record is dropped below.
            if (("image".equals(storedName) || "audio".equals(storedName))
                    && !fileName.isEmpty() && !mimeType.isEmpty() && sizeBytes > 0) {
                media = new QueuedMediaFile(
                        storedName, fileName, mimeType, new File(mediaRoot, storedName), sizeBytes);
            }
        }
        if (media == null) return null;

        String uploadToken = EchoMindRepository2.trimOrEmpty(object.optString("upload_token", ""));
        String transcript = EchoMindRepository2.trimOrEmpty(object.optString("transcript", ""));
        // Past the transcribe stage, a voice job needs both an upload token and a transcript.
        // Example: a voice job at review with an empty transcript returns null.
        if ("voice".equals(kind)
                && !"transcribe".equals(stage)
                && (uploadToken.isEmpty() || transcript.isEmpty())) {
            return null;
        }
        return new QueuedGroupMedia(
                messageId, kind, groupId, stage, media, uploadToken, transcript,
                object.optString("language", "auto"), object.optString("audio_url", ""),
                createdAtMs, object.optInt("attempts", 0),
                object.optString("last_error", ""));
    }

    public final JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            return object.put("client_message_id", messageId)
                    .put("kind", kind).put("group_id", groupId).put("stage", stage)
                    .put("media", media.toJson()).put("upload_token", uploadToken)
                    .put("transcript", transcript).put("language", language)
                    .put("audio_url", audioUrl).put("created_at_ms", createdAtMs)
                    .put("attempts", attempts).put("last_error", lastError);
        } catch (JSONException exception) {
            // Wraps the checked JSONException so callers of toJson need not handle it.
            throw new IllegalStateException("Could not serialize queued group media.", exception);
        }
    }
}
