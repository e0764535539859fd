/*
 * Background job with two modes, picked by the constructor used. Mode 0 tries on-device
 * transcription of a chat recording, reads the file, Base64-encodes it and posts a
 * ChatVoiceRequestTask to the UI thread. If transcription fails and the fallback is not allowed,
 * or if reading fails, it deletes the file and posts a different UI task. Mode 1 fetches a request
 * conversation through the panel's account source and posts the result or the error to the UI
 * thread.
 */
package app.ui;

import android.util.Base64;
import android.util.Log;

import art.lazying.echomind.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

import app.agent.ui.RequestsPanel;

public final class AudioEncodeTask implements Runnable {
    /**
     * 0 for the chat-recording constructor and 1 for the requests-panel constructor; run treats
     * any non-zero value as the panel path.
     */
    public final int mode;
    public final Object target;
    public final Object source;
    /**
     * Fields are shared between modes: in mode 1, mimeType holds the audio file id, conversationId
     * the request id, durationSeconds the attempt, source the queued data URL and timestamp the
     * queued time.
     */
    public final String mimeType;
    public final String conversationId;
    public final int durationSeconds;
    public final long timestamp;

    public AudioEncodeTask(MainActivity activity, File audioFile, String mimeType1, String conversationId1,
                    int clientId, long clientTime) {
        mode = 0;
        target = activity;
        source = audioFile;
        mimeType = mimeType1;
        conversationId = conversationId1;
        durationSeconds = clientId;
        timestamp = clientTime;
    }

    public AudioEncodeTask(RequestsPanel panel, String audioFileId, String requestId, int attempt, String queuedDataUrl,
                    long queuedAt) {
        mode = 1;
        target = panel;
        mimeType = audioFileId;
        conversationId = requestId;
        durationSeconds = attempt;
        source = queuedDataUrl;
        timestamp = queuedAt;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                File audioFile = (File) source;
                String mimeType1 = mimeType;
                String conversationId1 = conversationId;
                int clientId = durationSeconds;
                long clientTime = timestamp;
                try {
                    // Stays null when on-device transcription is unavailable but the fallback is
                    // allowed, and is then passed on as null with the encoded audio.
                    ValuePair snapshot = null;
                    try {
                        snapshot = activity.transcribeRecording(audioFile);
                    } catch (OutboxException e) {
                        Log.d("EchoMindNative",
                                "Chat on-device transcription unavailable; considering EchoMind fallback",
                                e);
                        // Without activity.connecting, the clip is deleted and EchoSyncTask is
                        // posted to the UI thread in place of the upload request.
                        if (!activity.connecting) {
                            MainActivity.deleteTempAudio(audioFile);
                            activity.runOnUiThread(new EchoSyncTask(clientId, 1, activity, mimeType1, conversationId1));
                            return;
                        }
                    }
                    // The whole file is buffered in memory in 8192-byte reads; a 1,048,576-byte
                    // clip becomes 1,398,104 Base64 characters, since every 3 bytes become 4
                    // characters.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int bytesRead;
                    try (FileInputStream input = new FileInputStream(audioFile)) {
                        while ((bytesRead = input.read(chunk)) != -1) {
                            buffer.write(chunk, 0, bytesRead);
                        }
                    }
                    // NO_WRAP keeps the encoded audio on one line with no inserted newlines.
                    String encoded = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
                    activity.runOnUiThread(new ChatVoiceRequestTask(activity, encoded, clientTime, audioFile,
                            mimeType1, conversationId1, clientId, snapshot));
                } catch (Exception e) {
                    Log.w("EchoMindNative", "Chat audio encode failed", e);
                    MainActivity.deleteTempAudio(audioFile);
                    activity.runOnUiThread(new MainActivityTask4(activity, clientId, 2));
                }
                break;
            }
            default: {
                RequestsPanel panel = (RequestsPanel) target;
                String audioFileId = mimeType;
                String requestId = conversationId;
                int attempt = durationSeconds;
                String queuedDataUrl = (String) source;
                long queuedAt = timestamp;
                // A failed lookup still reaches the UI thread: processing stays null and the
                // exception is passed on as taskError.
                JSONObject processing = null;
                Exception taskError = null;
                try {
                    processing = panel.accountSource.getRequestConversation(audioFileId, requestId);
                } catch (Exception e) {
                    taskError = e;
                }
                panel.activity.runOnUiThread(new ChatVoiceRequestTask(panel, attempt, queuedDataUrl,
                        taskError, queuedAt, audioFileId, requestId, processing));
                break;
            }
        }
    }
}
