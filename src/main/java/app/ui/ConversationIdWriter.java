/*
 * Writes the held conversation's id under the "conversation_id" key into the JSON object given to
 * accept, picking a writer by the kind fixed at construction. Kind 0 skips the write when no
 * conversation is held. Every other kind reads the id directly, so it needs a non-null
 * conversation or it throws NullPointerException.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationIdWriter implements JsonConsumer {
    public final int kind;
    public final ChatRef conversation;

    public ConversationIdWriter(ChatRef chatRef, int kind) {
        this.kind = kind;
        this.conversation = chatRef;
    }

	private void putDefault(JSONObject jSONObject) throws JSONException {
		int ink = MainActivity.INK_COLOR;
		jSONObject.put("conversation_id", this.conversation.id);
    }

	private void putRequired(JSONObject jSONObject) throws JSONException {
		int ink = MainActivity.INK_COLOR;
		jSONObject.put("conversation_id", this.conversation.id);
    }

	private void putIfPresent(JSONObject jSONObject) throws JSONException {
		int ink = MainActivity.INK_COLOR;
		// A null conversation leaves the object unchanged rather than writing a null id.
		if (this.conversation != null) {
			jSONObject.put("conversation_id", this.conversation.id);
		}
    }

	@Override
	public final void accept(JSONObject jSONObject) throws JSONException {
        // A JSONException from put is not caught here and reaches the caller of accept.
        switch (this.kind) {
            case 0:
                putIfPresent(jSONObject);
                return;
            case 1:
                putRequired(jSONObject);
                return;
            default:
                putDefault(jSONObject);
                return;
        }
    }
}
