/*
 * Fills the JSON body of a conversation request just before it is sent. Mode 0 asks for a page of
 * ten older messages before the activity's olderBeforeId. Any other mode asks for the
 * conversation's memory to be compacted at the threshold from the settings store, with "all" set
 * to false.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationRequestFiller implements JsonConsumer {
    public final MainActivity activity;
    public final ChatRef conversation;
    public final int mode;
    public ConversationRequestFiller(MainActivity activity, ChatRef conversation, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.conversation = conversation;
    }

    @Override
    public void accept(JSONObject object) throws JSONException {
        final int op = mode;
        final ChatRef conv = conversation;
        final MainActivity plug = activity;
        switch (op) {
            case 0: {
                // Page of older messages before the current position.
                object.put("conversation_id", conv.id);
                // olderBeforeId is read when the body is filled, not when the filler is built, so
                // the activity's latest position is used.
                object.put("before_id", plug.olderBeforeId);
                object.put("limit", 10);
                break;
            }
            default: {
                // Compaction request using the configured threshold.
                object.put("conversation_id", conv.id);
                // The threshold is likewise read at fill time, so a setting changed after
                // construction still applies.
                object.put("threshold", plug.settingsStore.getChatConvCompactThreshold());
                object.put("all", false);
                break;
            }
        }
    }
}
