/*
 * Thread list entry parsed from JSON. parse returns null for a null object or an id that fails the
 * pattern: an alphanumeric first character, then 7 to 127 letters, digits, dots, underscores,
 * colons or hyphens. That allows ids of 8 to 128 characters, so "abc" is rejected. A missing mode
 * defaults to chat.
 */
package app.agent.ui;

import org.json.JSONObject;

import androidx.activity.result.d_2;

public final class ThreadSummary {
    public final String threadId;
    public final String mode;
    public final String title;

    public ThreadSummary(String threadId, String mode, String title) {
        this.threadId = threadId.trim();
        this.mode = d_2.normalizeMode(mode);
        this.title = d_2.truncate(160, d_2.trimOrEmpty(title));
    }

    public static ThreadSummary parse(JSONObject item) {
        if (item == null) return null;
        String id = d_2.trimOrEmpty(item.optString("thread_id", ""));
        if (!id.matches("[A-Za-z0-9][A-Za-z0-9._:-]{7,127}")) return null;
        String mode = item.optString("mode", "chat");
        String title = item.optString("title", "");
        item.optString("updated_at", "");
        return new ThreadSummary(id, mode, title);
    }
}
