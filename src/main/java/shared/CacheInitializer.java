package shared;

import org.json.JSONObject;

/**
 * A small value cell. As an Agent result it holds a task id (value) and its status, or downloaded
 * bytes (value) and their MIME type (status); as a list node (kind 8 head) it links to next.
 */
public final class CacheInitializer {
    public Object value;
    public Object status;
    public Object next;
    public int kind;

    public CacheInitializer(int kind) {
        this.kind = kind;
    }

    public CacheInitializer(Object value, Object status) {
        this.value = value;
        this.status = status;
    }

    /**
     * A send or resume answer: task_id and status, both "" when absent.
     */
    public static CacheInitializer fromJson(JSONObject response) {
        return new CacheInitializer(response.optString("task_id", "").trim(), response.optString("status", "").trim());
    }
}
