/*
 * Holds one attachment's metadata and parses it strictly from JSON. parse returns null unless the
 * object has exactly the six expected keys with the right types. It then builds the Attachment
 * through the constructor, which passes each field through d_2 helpers. The result is kept only if
 * those helpers left the raw values unchanged and the id, name, kind, MIME type, size and date
 * checks all agree.
 */
package app.agent.ui;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONObject;

import androidx.activity.result.d_2;

public final class Attachment {
    public final String id;
    public final String kind;
    public final String displayName;
    public final String mimeType;
    public final long sizeBytes;
    public final String createdAt;

    public Attachment(String id, String kind, String displayName, String mimeType, long sizeBytes, String createdAt) {
        this.id = d_2.trimOrEmpty(id);
        this.kind = d_2.trimOrEmpty(kind);
        this.displayName = d_2.sanitizeFileName(displayName);
        this.mimeType = d_2.resolveMimeType(mimeType, displayName);
        this.sizeBytes = sizeBytes;
        this.createdAt = d_2.trimOrEmpty(createdAt);
    }

    public static Attachment parse(JSONObject json) {
        // Any extra key makes length() differ from 6 and rejects the object. size_bytes must be an
        // Integer or Long, so a fractional or quoted size fails.
        if (json == null || json.length() != 6 || !json.has("attachment_id") || !json.has("kind") || !json.has("display_name") || !json.has("mime_type") || !json.has("size_bytes") || !json.has("created_at") || !(json.opt("attachment_id") instanceof String) || !(json.opt("kind") instanceof String) || !(json.opt("display_name") instanceof String) || !(json.opt("mime_type") instanceof String) || !(json.opt("created_at") instanceof String) || !(json.opt("size_bytes") instanceof Integer || json.opt("size_bytes") instanceof Long)) {
            return null;
        }
        String displayName = (String) json.opt("display_name");
        // The MIME type is trimmed and lowercased here, so the later equality check compares
        // against the form the constructor received.
        String mimeType = ((String) json.opt("mime_type")).trim().toLowerCase(Locale.ROOT);
        Attachment attachment = new Attachment((String) json.opt("attachment_id"), (String) json.opt("kind"), displayName, mimeType, json.optLong("size_bytes", 0L), (String) json.opt("created_at"));
        // Each comparison with the raw JSON value rejects input that the d_2 helper changed. The
        // id must be att_ followed by 32 lowercase hex digits, the display name must already be
        // NFC, and the size must pass d_2.isWithinSizeLimit for that MIME type.
        if (((String) json.opt("attachment_id")).equals(attachment.id) && ((String) json.opt("kind")).equals(attachment.kind) && ((String) json.opt("created_at")).equals(attachment.createdAt) && attachment.id.matches("att_[0-9a-f]{32}") && !attachment.displayName.isEmpty() && Normalizer.normalize(displayName, Normalizer.Form.NFC).equals(attachment.displayName) && !attachment.mimeType.isEmpty() && mimeType.equals(attachment.mimeType) && d_2.mimeCategory(attachment.mimeType).equals(attachment.kind) && d_2.isWithinSizeLimit(attachment.sizeBytes, attachment.mimeType) && !attachment.createdAt.isEmpty()) {
            return attachment;
        }
        return null;
    }
}
