/*
 * Receives JSON messages from a web page through a JavaScript interface. It parses each message on
 * the calling thread and hands its type and detail to the UI thread as a mode-12
 * CommentUpdateTask.
 */
package app.ui;

import android.util.Log;
import android.webkit.JavascriptInterface;

import art.lazying.echomind.OnlyIdeasReaderActivity;

import org.json.JSONObject;

public final class ReaderBridge {

    public final OnlyIdeasReaderActivity activity;

    public ReaderBridge(OnlyIdeasReaderActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void postMessage(String json) {
        try {
            // A null string is parsed as "{}", which gives type "" and a null detail. Malformed
            // JSON throws, and the catch logs it and drops the message.
            JSONObject message = new JSONObject(json == null ? "{}" : json);
            String type = message.optString("type", "");
            JSONObject detail = message.optJSONObject("detail");
            this.activity.runOnUiThread(new CommentUpdateTask(this, type, detail, 12));
        } catch (Exception e) {
            Log.w("OnlyIdeasReader", "Invalid reader bridge message", e);
        }
    }
}
