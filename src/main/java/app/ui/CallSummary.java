/*
 * Builds an immutable summary of a call from a JSON object, normalizing every field so that
 * missing or malformed values become zero, empty strings or empty lists instead of errors.
 * fromJson reads the fields, uses parseStringList to clean the highlight and action-item arrays,
 * and filters the visible_to ids before calling the first constructor. isVisibleTo then checks a
 * user id against that filtered id list. The fields are typed loosely so that both constructors
 * can fill them from different argument types.
 */
package app.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallSummary {
    public final long callId;
    public final int messageId;
    public final int callerId;
    public final String dmId;
    public final String title;
    public final String summary;
    public final Serializable actionItems;
    public final int lineCount;
    public final int durationSeconds;
    public final Object visibleTo;
    public final ArrayList highlights;

    /**
     * Stores the arguments as given; visibleTo is expected to hold Integer ids, because
     * isVisibleTo casts it to a list of Integer.
     */
    public CallSummary(
        long callId,
        String dmId,
        int messageId,
        int callerId,
        int lineCount,
        int durationSeconds,
        String title,
        String summary,
        ArrayList<String> highlights,
        ArrayList<String> actionItems,
        ArrayList<Integer> visibleTo
    ) {
        this.callId = callId;
        this.dmId = dmId;
        this.messageId = messageId;
        this.callerId = callerId;
        this.lineCount = lineCount;
        this.durationSeconds = durationSeconds;
        this.title = title;
        this.summary = summary;
        this.highlights = highlights;
        this.actionItems = actionItems;
        this.visibleTo = visibleTo;
    }

    public static CallSummary fromJson(JSONObject object) {
        // A null input is treated as an empty object, so every field falls back to its default and
        // the result is a summary with zero ids and empty text.
        JSONObject value = object == null ? new JSONObject() : object;
        long callId = value.optLong("call_id", 0L);
        String dmId = value.optString("dm_id", "").trim();
        int messageId = value.optInt("message_id", 0);
        int callerId = value.optInt("caller_id", 0);
        value.optInt("callee_id", 0);
        value.optString("caller_username", "");
        value.optString("callee_username", "");
        // Negative counts are clamped to zero; for example, a line_count of -4 becomes 0.
        int lineCount = Math.max(0, value.optInt("line_count", 0));
        int durationSeconds = Math.max(0, value.optInt("duration_seconds", 0));
        value.optString("end_reason", "");
        value.optString("language", "").trim().toLowerCase(Locale.ROOT);
        String title = value.optString("title", "").trim();
        String summary = value.optString("summary", "").trim();
        ArrayList<String> highlights = parseStringList(value.optJSONArray("highlights"));
        ArrayList<String> actionItems = parseStringList(value.optJSONArray("action_items"));
        JSONArray visible = value.optJSONArray("visible_to");
        ArrayList<Integer> visibleIds = new ArrayList<>();
        // Ids that are missing, non-numeric or not positive are dropped, so the JSON array [3, -1,
        // 0, 7] yields [3, 7].
        for (int index = 0; visible != null && index < visible.length(); index++) {
            int userId = visible.optInt(index, 0);
            if (userId > 0) visibleIds.add(Integer.valueOf(userId));
        }
        return new CallSummary(
            callId,
            dmId,
            messageId,
            callerId,
            lineCount,
            durationSeconds,
            title,
            summary,
            highlights,
            actionItems,
            visibleIds
        );
    }

    /**
     * Returns an empty list for a null array, and trims each entry and skips blank ones; for
     * example, [" a ", "", "b"] becomes ["a", "b"].
     */
    public static ArrayList<String> parseStringList(JSONArray values) {
        ArrayList<String> output = new ArrayList<>();
        for (int index = 0; values != null && index < values.length(); index++) {
            String value = values.optString(index, "").trim();
            if (!value.isEmpty()) output.add(value);
        }
        return output;
    }

    // An empty visibility list means everyone may see the summary.
    public boolean isVisibleTo(int userId) {
        // The list holds boxed Integer ids as built by fromJson; the loop is a linear scan that
        // unboxes each id for comparison.
        ArrayList visibleIds = (ArrayList) visibleTo;
        if (visibleIds.isEmpty()) return true;
        for (int index = 0; index < visibleIds.size(); index++) {
            if (((Integer) visibleIds.get(index)).intValue() == userId) return true;
        }
        return false;
    }

    /**
     * Takes a different parameter order and argument types from the first constructor, relying on
     * the loosely typed fields to accept them.
     */
    public CallSummary(
        long callId,
        int messageId,
        int callerId,
        String dmId,
        String title,
        String summary,
        String actionItems,
        int lineCount,
        int durationSeconds,
        CallSummary visibleTo,
        ArrayList highlights
    ) {
        this.callId = callId;
        this.messageId = messageId;
        this.callerId = callerId;
        this.dmId = dmId;
        this.title = title;
        this.summary = summary;
        this.actionItems = actionItems;
        this.lineCount = lineCount;
        this.durationSeconds = durationSeconds;
        this.visibleTo = visibleTo;
        this.highlights = highlights;
    }
}
