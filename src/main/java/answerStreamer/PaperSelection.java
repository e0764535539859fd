/*
 * Holds a user's OnlyIdeas paper settings, with every field normalized in the constructor. Blank
 * text falls back to a default, the page count is clamped and the model list is cleaned,
 * deduplicated and made read-only. fromJson reads a settings JSON object and sends its values
 * through the same normalization.
 */
package answerStreamer;

import app.ui.OnlyIdeasRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OnlyIdeas settings: reply language, paper search model, default readable-paper pages (1 to 10)
 * and the models the server offers (empty means only the default model).
 */
public final class PaperSelection {
    public final String language;
    public final String searchModel;
    public final int pageCount;
    public final List<String> models;

    public PaperSelection(int pageCount, String language, String searchModel) {
        // No model list is passed, so models ends up empty.
        this(language, searchModel, pageCount, null);
    }

    public PaperSelection(String language, String searchModel, int pageCount, List models) {
        // clean runs before the empty check, so anything clean reduces to empty also takes the
        // default.
        this.language = OnlyIdeasRepository.clean(language).isEmpty() ? "english" : OnlyIdeasRepository.clean(language);
        this.searchModel = OnlyIdeasRepository.clean(searchModel).isEmpty() ? "codex-5.3-spark" : OnlyIdeasRepository.clean(searchModel);
        // The count is clamped to 1..10: 0 becomes 1 and 25 becomes 10.
        this.pageCount = Math.max(1, Math.min(10, pageCount));
        ArrayList<String> cleaned = new ArrayList<>();
        if (models != null) {
            for (Object model : models) {
                // A null entry is passed to clean as null, and any other entry as its toString().
                // An id that is empty after cleaning is skipped, and a repeated id keeps only its
                // first position.
                String id = OnlyIdeasRepository.clean(model == null ? null : model.toString());
                if (!id.isEmpty() && !cleaned.contains(id)) {
                    cleaned.add(id);
                }
            }
        }
        this.models = Collections.unmodifiableList(cleaned);
    }

    /** Reads preferred_language, preferred_search_model, default_page_count and models. */
    public static PaperSelection fromJson(JSONObject json) {
        ArrayList<String> models = new ArrayList<>();
        JSONArray array = json.optJSONArray("models");
        // A missing models array leaves the list empty rather than failing.
        for (int i = 0; array != null && i < array.length(); i++) {
            models.add(array.optString(i, ""));
        }
        // These defaults match the constructor's, and default_page_count still goes through the
        // clamp.
        return new PaperSelection(json.optString("preferred_language", "english"),
                json.optString("preferred_search_model", "codex-5.3-spark"), json.optInt("default_page_count", 1), models);
    }
}
