/*
 * Research paper record: fromJson reads the fields and message list from JSON, and the constructor
 * cleans each value and fills defaults.
 */
package app.ui;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResearchPaperPayload {
    public final String paperId;
    public final String conversionId;
    public final String title;
    public final String threadId;
    public final String language;
    public final String briefMarkdown;
    public final String assetsBaseUrl;
    public final ArrayList messages;

    public ResearchPaperPayload(String str, String str2, String str3, String str4, String str5, String str6, String str7, ArrayList arrayList) {
        this.paperId = OnlyIdeasRepository.clean(str);
        this.conversionId = OnlyIdeasRepository.clean(str2);
        // Title and language fall back to "Research paper" and "english" whenever clean returns an
        // empty string, including when the JSON has the key with a blank value.
        this.title = OnlyIdeasRepository.clean(str3).isEmpty() ? "Research paper" : OnlyIdeasRepository.clean(str3);
        this.threadId = OnlyIdeasRepository.clean(str4);
        this.language = OnlyIdeasRepository.clean(str5).isEmpty() ? "english" : OnlyIdeasRepository.clean(str5);
        // Brief markdown is not cleaned; only null is turned into an empty string.
        this.briefMarkdown = str6 == null ? "" : str6;
        String clean = OnlyIdeasRepository.clean(str7);
        // A cleaned value starting with "/" is resolved through the configured host; any other
        // value is kept as cleaned.
        this.assetsBaseUrl = clean.startsWith("/") ? ServerConfig.hostConfig.resolveUrl(clean) : clean;
        // The list is copied, so later changes to the caller's list do not reach this field,
        // though the copy itself stays mutable.
        this.messages = arrayList == null ? new ArrayList() : new ArrayList(arrayList);
    }

    public static ResearchPaperPayload fromJson(JSONObject jSONObject) {
        ArrayList arrayList = new ArrayList();
        JSONArray optJSONArray = jSONObject.optJSONArray("messages");
        if (optJSONArray != null) {
            for (int i = 0; i < optJSONArray.length(); i++) {
                // Array entries that are not JSON objects are skipped instead of failing the whole
                // parse.
                JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                if (optJSONObject != null) {
                    arrayList.add(ChatMessage2.fromJson(optJSONObject));
                }
            }
        }
        return new ResearchPaperPayload(jSONObject.optString("paper_id", ""), jSONObject.optString("conversion_id", ""), jSONObject.optString("title", "Research paper"), jSONObject.optString("thread_id", ""), jSONObject.optString("preferred_language", "english"), jSONObject.optString("brief_markdown", ""), jSONObject.optString("assets_base_url", ""), arrayList);
    }
}
