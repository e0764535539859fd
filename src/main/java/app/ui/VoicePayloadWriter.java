/*
 * Fills the JSON payload for sending a recorded chat voice clip, taking the audio data,
 * conversation, duration, file and client message id captured at construction. Two listening flags
 * are read from the same setting, and the optional on-device transcript is added only when there
 * is one.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class VoicePayloadWriter
        implements JsonConsumer {
    public final MainActivity activity;
    public final String data;
    public final String conversationId;
    public final long durationMs;
    public final File file;
    public final String clientMessageId;
    public final ValuePair transcript;

    public VoicePayloadWriter(MainActivity activity, String data, String conversationId, long durationMs, File file, String clientMessageId, ValuePair transcript) {
        this.activity = activity;
        this.data = data;
        this.conversationId = conversationId;
        this.durationMs = durationMs;
        this.file = file;
        this.clientMessageId = clientMessageId;
        this.transcript = transcript;
    }

    public final void accept(JSONObject payload) throws JSONException {
        payload.put("data", this.data);
        payload.put("conversation_id", this.conversationId);
        payload.put("stop_listen_when_playing", this.activity.settingsStore.isChatStopListenWhenAiSpeaks());
        // Always the opposite of stop_listen_when_playing, since both come from the same setting.
        payload.put("interrupt_current", !this.activity.settingsStore.isChatStopListenWhenAiSpeaks());
        // The MIME type is always audio/webm, whatever the file's name.
        payload.put("duration_ms", this.durationMs);
        payload.put("mime_type", "audio/webm");
        File file = this.file;
        // With no file the name falls back to "chat-voice.webm"; otherwise the file's own name is
        // sent.
        String filename = "chat-voice.webm";
        if (file != null) {
            filename = file.getName();
        }
        payload.put("filename", filename);
        payload.put("client_message_id", this.clientMessageId);
        // A null transcript or empty text adds no transcript fields. Otherwise the text, its
        // language from the pair's second value and the on-device origin marker are added
        // together.
        if (this.transcript == null) return;
        if (this.transcript.first.isEmpty()) return;
        payload.put("client_transcript", this.transcript.first);
        payload.put("client_language", this.transcript.second);
        payload.put("transcription_origin", "android_on_device");
    }
}
