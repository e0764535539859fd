/*
 * JsonConsumer that adds a message's server id and an enhancement type to a JSON object. Both mode
 * branches write the same two keys, message_id and enhancement_type, so mode does not change the
 * output.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnhancementPayloadWriter implements JsonConsumer {
    public final int mode;
    public final AiMessageRef target;
    public final String enhancementType;

    public EnhancementPayloadWriter(AiMessageRef aiMessageRef, String str, int i) {
        this.mode = i;
        this.target = aiMessageRef;
        this.enhancementType = str;
    }

    @Override // app.ui.JsonConsumer
    public final void accept(JSONObject jSONObject) throws JSONException {
        int i = this.mode;
        String str = this.enhancementType;
        AiMessageRef aiMessageRef = this.target;
        switch (i) {
            case 0:
                // JSONObject.put with a null value removes the key, so a null enhancementType
                // leaves enhancement_type out instead of storing null.
                jSONObject.put("message_id", aiMessageRef.serverId);
                jSONObject.put("enhancement_type", str);
                return;
            default:
                jSONObject.put("message_id", aiMessageRef.serverId);
                jSONObject.put("enhancement_type", str);
                return;
        }
    }
}
