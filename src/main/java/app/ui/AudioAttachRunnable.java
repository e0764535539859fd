/*
 * Attaches a finished voice recording to the pending post and merges its transcript into the
 * message draft, but only while the session id still matches the one captured with the recording.
 * On a mismatch the temporary audio file is deleted instead. Either way the record controls are
 * resynced, and a successful attach also refreshes the voice list, the send button and the status
 * text.
 */
package app.ui;

import android.widget.EditText;

import art.lazying.echomind.MainActivity;

import java.io.File;

public final class AudioAttachRunnable implements Runnable {
    public final MainActivity activity;
    public final String expectedKey;
    public final File audioFile;
    public final long durationMs;
    public final LabelText transcriptHolder;
    public final boolean privateMode;

    public AudioAttachRunnable(MainActivity activity1, String expectedKey1, File audioFile1, long durationMs1, LabelText transcriptHolder1, boolean privateMode1) {
        activity = activity1;
        expectedKey = expectedKey1;
        audioFile = audioFile1;
        durationMs = durationMs1;
        transcriptHolder = transcriptHolder1;
        privateMode = privateMode1;
    }

    @Override
    public final void run() {
        String transcript = transcriptHolder.text;
        String currentKey = activity.settingsStore.getSessionId();
        // A different session id means the recording belongs to a stale session, so the clip is
        // discarded rather than attached to the new one.
        if (!expectedKey.equals(currentKey)) {
            MainActivity.deleteTempAudio(audioFile);
            activity.syncRecordControls();
            return;
        }
        activity.pendingItems.add(new AudioAttachment(audioFile, audioFile.getName(), durationMs));
        // A blank transcript leaves the input and the stored draft untouched, but the audio has
        // already been queued above.
        if (activity.messageInput != null && !transcript.trim().isEmpty()) {
            String current = activity.messageInput.getText() == null
                    ? ""
                    : activity.messageInput.getText().toString();
            // Example: draft "hello" and transcript " world " give "hello world"; an empty or
            // blank draft is replaced by the trimmed transcript alone.
            String updated = current.trim().isEmpty()
                    ? transcript.trim()
                    : current + " " + transcript.trim();
            activity.messageInput.setText(updated);
            EditText input = activity.messageInput;
            // Moves the cursor to the end so further typing continues after the inserted
            // transcript.
            input.setSelection(input.getText().length());
            // Persists the merged text as the post draft so the stored draft matches the input
            // field.
            activity.settingsStore.setPostDraft(updated);
        }
        activity.renderVoiceMessages();
        activity.updateSendButton();
        activity.syncRecordControls();
        activity.setStatusText2(transcript.trim().isEmpty()
                ? "Audio attached. Transcription returned no text, but the clip can still be posted."
                : (privateMode
                    ? "Private on-device transcript inserted and audio attached."
                    : "Transcript inserted and audio attached."));
    }
}
