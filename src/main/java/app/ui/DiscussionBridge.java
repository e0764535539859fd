/*
 * Receives JSON strings from page script through the WebView JavaScript interface, extracts type
 * and detail, and runs a CommentUpdateTask with them on the activity's UI thread.
 */
package app.ui;

import android.util.Log;
import android.webkit.JavascriptInterface;

import art.lazying.echomind.OnlyIdeasDiscussionActivity;

import org.json.JSONObject;

public final class DiscussionBridge {
    public final OnlyIdeasDiscussionActivity activity;

    public DiscussionBridge(OnlyIdeasDiscussionActivity activity) {
        this.activity = activity;
    }

    /**
     * WebView calls this on a background thread, so the work is posted with runOnUiThread. Null
     * input becomes an empty object, giving type "" and a null detail; malformed JSON is logged
     * and dropped.
     */
    @JavascriptInterface
    public void postMessage(String value) {
        try {
            JSONObject message = new JSONObject(value == null ? "{}" : value);
            String type = message.optString("type", "");
            JSONObject detail = message.optJSONObject("detail");
            activity.runOnUiThread(new CommentUpdateTask(this, type, detail, 11));
        } catch (Exception exception) {
            Log.w("OnlyIdeasDiscussion", "Invalid discussion bridge message", exception);
        }
    }
}
