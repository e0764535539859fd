/*
 * Holds four strings built in three ways: as a link preview read from JSON, as a preview with
 * cleaned defaults, or as a document conversion status that reuses the same fields. fromJson
 * accepts only http or https URLs with a host, and toJson writes the four fields back under the
 * keys fromJson reads.
 */
package app.ui;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONObject;

public final class LinkPreview {

    public final String url;
    public final String title;
    public final String description;
    public final String image;

    /**
     * Mode 2 only trims and maps null to an empty string. Any other mode cleans each value, uses
     * the URL as the title when the cleaned title is empty, and puts a fixed literal in image when
     * the cleaned image is empty.
     */
    public LinkPreview(int i, String rawUrl, String rawTitle, String rawDescription, String rawImage) {
        switch (i) {
            case 2:
                this.url = rawUrl == null ? "" : rawUrl.trim();
                this.title = rawTitle == null ? "" : rawTitle.trim();
                this.description = rawDescription == null ? "" : rawDescription.trim();
                this.image = rawImage != null ? rawImage.trim() : "";
                return;
            default:
                this.url = OnlyIdeasRepository.clean(rawUrl);
                this.title = !OnlyIdeasRepository.clean(rawTitle).isEmpty() ? OnlyIdeasRepository.clean(rawTitle) : this.url;
                this.description = OnlyIdeasRepository.clean(rawDescription);
                this.image = OnlyIdeasRepository.clean(rawImage).isEmpty() ? "codex-5.3-spark" : OnlyIdeasRepository.clean(rawImage);
        }
    }

    /**
     * Reuses the fields for a conversion: url holds the conversion id, title the lowercased status
     * (or processing when it is blank), description the page ranges, and image the raw text, which
     * stays untrimmed and only has null made empty.
     */
    public LinkPreview(String conversionId, String providerJobId, String status, String pageRanges, String mmdText) {
        this.url = OnlyIdeasRepository.clean(conversionId);
        OnlyIdeasRepository.clean(providerJobId);
        this.title = OnlyIdeasRepository.clean(status).isEmpty() ? "processing" : OnlyIdeasRepository.clean(status).toLowerCase(Locale.ROOT);
        this.description = OnlyIdeasRepository.clean(pageRanges);
        this.image = mmdText == null ? "" : mmdText;
    }

    public static LinkPreview fromConversionJson(JSONObject jsonObject) {
        return new LinkPreview(jsonObject.optString("conversion_id", ""), jsonObject.optString("provider_job_id", ""), jsonObject.optString("status", "processing"), jsonObject.optString("page_ranges", ""), jsonObject.optString("mmd_text", ""));
    }

    public static LinkPreview fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // The URL is trimmed before the check and stored trimmed. A missing, blank or non-web URL
        // makes fromJson return null instead of a preview with an empty url.
        String string = json.optString("url", "").trim();
        if (!LinkPreview.isValidUrl(string)) {
            return null;
        }
        return new LinkPreview(2, string, json.optString("title", ""), json.optString("description", ""), json.optString("image", ""));
    }

    public static boolean isValidUrl(String rawUrl) {
        try {
            Uri uri = Uri.parse(rawUrl == null ? "" : rawUrl.trim());
            String string = uri.getScheme();
            if (string != null && ("https".equalsIgnoreCase(string) || "http".equalsIgnoreCase(string)) && uri.getHost() != null) {
                if (!uri.getHost().trim().isEmpty()) return true;
            }
            return false;
        }
        catch (RuntimeException runtimeException) {
            return false;
        }
    }

    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            JSONObject jSONObject2 = jSONObject.put("url", this.url).put("title", this.title).put("description", this.description).put("image", this.image);
            return jSONObject2;
        }
        catch (Exception exception) {
            throw new IllegalStateException("Could not serialize a link preview.", exception);
        }
    }
}
