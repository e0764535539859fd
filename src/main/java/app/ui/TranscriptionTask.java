/*
 * Turns a recorded audio file into a transcription and hands it, with the account, file and
 * duration, to AudioAttachRunnable on the UI thread. On-device recognition is tried first. If that
 * fails, the audio is uploaded to the server only when the activity is connecting and the same
 * account is still signed in. Any failure deletes the temporary audio and posts MainActivityTask
 * kind 2 for the account.
 */
package app.ui;

import android.util.Log;

import art.lazying.echomind.MainActivity;

import java.io.File;

public final class TranscriptionTask implements Runnable {
    public final MainActivity activity;
    public final File audioFile;
    public final String accountId;
    public final long durationMs;

    public TranscriptionTask(MainActivity receiver, File file, String account, long duration) {
        this.activity = receiver;
        this.audioFile = file;
        this.accountId = account;
        this.durationMs = duration;
    }

    @Override
    public final void run() {
        MainActivity receiver = activity;
        File file = audioFile;
        String account = accountId;
        long duration = durationMs;
        try {
            boolean localSpeech = false;
            LabelText transcription;
            try {
                String recognized = receiver.transcribeRecording(file).first;
                localSpeech = true;
                transcription = new LabelText(1, recognized);
            } catch (OutboxException localSpeechFailure) {
                Log.d("EchoMindNative", "Post on-device transcription unavailable; considering EchoMind fallback", localSpeechFailure);
                if (!receiver.connecting) {
                    throw localSpeechFailure;
                }
                if (!account.equals(receiver.settingsStore.getSessionId())) {
                    throw new IllegalStateException("Post voice account changed before transcription upload.");
                }
                transcription = receiver.postRepository.transcribeAudio(file, file.getName(), account);
            }
            receiver.runOnUiThread(new AudioAttachRunnable(receiver, account, file, duration, transcription, localSpeech));
        } catch (Exception e) {
            Log.w("EchoMindNative", "Post audio transcription failed", e);
            MainActivity.deleteTempAudio(file);
            receiver.runOnUiThread(new MainActivityTask(2, receiver, account));
        }
    }
}
