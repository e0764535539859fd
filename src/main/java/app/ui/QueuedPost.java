/*
 * Represents a post waiting in a local queue, including its optional link preview, image and audio
 * files, and it converts to and from JSON for storage. fromJson validates a stored object strictly
 * and returns null when any part is inconsistent. It resolves media files inside a per-request
 * subdirectory of the given directory. The constructor normalizes the values again, so posts built
 * directly also get clamped numbers and a canonical link preview. toJson writes the shape that
 * fromJson expects, including an audio array that is present even when it is empty.
 */
package app.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueuedPost {
    public final String clientRequestId;
    public final String content;
    public final String visibility;
    public final int quotePostId;
    public final LinkPreview linkPreview;
    public final QueuedMediaFile image;
    public final List audio;
    public final long createdAtMs;
    public final int attempts;
    public final String lastError;

    public QueuedPost(
            String clientRequestId,
            String content,
            String visibility,
            int quotePostId,
            LinkPreview linkPreview,
            QueuedMediaFile image,
            List audio,
            long createdAtMs,
            int attempts,
            String lastError) {
        // A null request id becomes an empty string, and a null lastError likewise becomes an
        // empty string; unlike QueuedMessage, the error text is not trimmed.
        this.clientRequestId = clientRequestId == null ? "" : clientRequestId;
        this.content = content;
        this.visibility = EchoMindRepository2.normalizeVisibility(visibility);
        this.quotePostId = Math.max(0, quotePostId);
        // The preview is round-tripped through its JSON form to get a canonical copy; a preview
        // that does not survive the round trip is rejected with an exception.
        LinkPreview canonicalLink = linkPreview == null
                ? null
                : LinkPreview.fromJson(linkPreview.toJson());
        if (linkPreview != null && canonicalLink == null) {
            throw new IllegalArgumentException("The post link preview is invalid.");
        }
        this.linkPreview = canonicalLink;
        this.image = image;
        // The audio list is copied and wrapped as unmodifiable, so later changes to the caller's
        // list do not affect this post; a null list becomes empty.
        this.audio = Collections.unmodifiableList(
                new ArrayList(audio == null ? Collections.EMPTY_LIST : audio));
        this.createdAtMs = Math.max(0L, createdAtMs);
        this.attempts = Math.max(0, attempts);
        this.lastError = lastError == null ? "" : lastError;
    }

    public static QueuedPost fromJson(JSONObject object, File directory) {
        if (object == null) return null;
        String queuedClientRequestId = object.optString("client_request_id", "").trim();
        String queuedContent = object.optString("content", "").trim();
        String queuedVisibility = object.optString("visibility", "").trim();
        int queuedQuotePostId = Math.max(0, object.optInt("quote_post_id", 0));
        LinkPreview queuedLinkPreview = object.has("link_preview")
                ? LinkPreview.fromJson(object.optJSONObject("link_preview"))
                : null;
        // A link_preview key that is present but does not parse rejects the whole post.
        if (object.has("link_preview") && queuedLinkPreview == null) return null;
        long queuedCreatedAtMs = object.optLong("created_at_ms", 0L);
        // Because && binds tighter than ||, the three visibility comparisons form one group: the
        // post is rejected for a bad request id, a non-positive timestamp, or a visibility other
        // than the exact lowercase private, friends or public.
        if (!EchoMindRepository2.isPostId(queuedClientRequestId)
                || queuedCreatedAtMs <= 0L
                || !"private".equals(queuedVisibility)
                && !"friends".equals(queuedVisibility)
                && !"public".equals(queuedVisibility)) {
            return null;
        }
        // Each post's media is looked up in a subdirectory named after its client request id.
        File mediaDirectory = new File(directory, queuedClientRequestId);
        QueuedMediaFile queuedImage = null;
        if (object.has("image") && !object.isNull("image")) {
            queuedImage = QueuedMediaFile.fromJson(object.optJSONObject("image"), mediaDirectory);
            if (queuedImage == null) return null;
        }
        JSONArray queuedAudioJson = object.optJSONArray("audio");
        // The audio array is required, but it may be empty; a missing audio key rejects the post.
        if (queuedAudioJson == null) return null;
        ArrayList queuedAudio = new ArrayList();
        HashSet storedNames = new HashSet();
        if (queuedImage != null) storedNames.add(queuedImage.storedName);
        for (int index = 0; index < queuedAudioJson.length(); index++) {
            QueuedMediaFile queuedAudioItem = QueuedMediaFile.fromJson(
                    queuedAudioJson.optJSONObject(index),
                    mediaDirectory);
            // Stored names must be unique across the image and all audio files; for example, an
            // image "a.jpg" and an audio file "a.jpg" reject the post, as does any audio entry
            // that fails to parse.
            if (queuedAudioItem == null || !storedNames.add(queuedAudioItem.storedName)) return null;
            queuedAudio.add(queuedAudioItem);
        }
        // A post must carry at least one of text, a quoted post, an image or audio; otherwise it
        // is rejected.
        if (queuedContent.isEmpty()
                && queuedQuotePostId == 0
                && queuedImage == null
                && queuedAudio.isEmpty()) {
            return null;
        }
        // The attempts and last_error values are read without validation here and are clamped by
        // the constructor instead.
        return new QueuedPost(
                queuedClientRequestId,
                queuedContent,
                queuedVisibility,
                queuedQuotePostId,
                queuedLinkPreview,
                queuedImage,
                queuedAudio,
                queuedCreatedAtMs,
                object.optInt("attempts", 0),
                object.optString("last_error", ""));
    }

    public final JSONObject toJson() {
        JSONObject object = new JSONObject();
        JSONArray jsonAudio = new JSONArray();
        try {
            object.put("client_request_id", clientRequestId)
                    .put("content", content)
                    .put("visibility", visibility)
                    .put("quote_post_id", quotePostId)
                    .put("created_at_ms", createdAtMs)
                    .put("attempts", attempts)
                    .put("last_error", lastError);
            // The optional parts are written only when present, while audio is always written,
            // which matches fromJson requiring the audio key.
            if (linkPreview != null) object.put("link_preview", linkPreview.toJson());
            if (image != null) object.put("image", image.toJson());
            // The audio elements are expected to be QueuedMediaFile instances, as fromJson
            // produces.
            for (QueuedMediaFile item : (List<QueuedMediaFile>) audio) {
                jsonAudio.put(item.toJson());
            }
            object.put("audio", jsonAudio);
        } catch (JSONException e) {
            // A JSONException is rethrown as an unchecked IllegalStateException, so callers do not
            // have to handle a checked exception.
            throw new IllegalStateException("Could not serialize a queued post.", e);
        }
        return object;
    }
}
