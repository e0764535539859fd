/*
 * Drives platform speech recognition for a held talk button. Each recognition pass gets a new UUID
 * and a recognition listener built with it, and callbacks are checked through isCurrent, so
 * results of earlier passes are dropped. applyResults keeps the newest distinct text as a partial,
 * flush hands it on as final, and stop releases the recognizer and refreshes the talk UI.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One EchoTalk push-to-talk session: on-device recognition while the button is held, partial text
 * shown as captions and each finished phrase handed to the listener (the DM repository).
 */
public final class SpeechSession {
    public final MainActivity activity;
    public final EchoMindRepository2 repository;
    public final SpeechListener listener;
    public final PhraseBuffer buffer = new PhraseBuffer();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PollRunnable pollRunnable = new PollRunnable(2, this);
    public final Recognizer recognizer = new Recognizer();
    public Intent recognitionConfig;
    public String languageTag = "";
    public UUID sessionId;
    public boolean prepared;
    public boolean listening;
    public boolean running;

    public SpeechSession(MainActivity activity, EchoMindRepository2 repository) {
        this.activity = activity;
        this.repository = repository;
        this.listener = repository;
    }

    /** Holds the platform recognizer; start() creates it once it is needed and available. */
    public final class Recognizer {
        public SpeechRecognizer speech;

        public void start() {
            // When recognition is unavailable, speech stays null and restartRecognition starts
            // nothing.
            if (speech == null && SpeechRecognizer.isRecognitionAvailable(activity)) {
                speech = SpeechRecognizer.createSpeechRecognizer(activity);
            }
        }
    }

    public void beginListening() {
        running = true;
        buffer.clear();
        recognitionConfig = SpeechRecognitionListener.createRecognizerIntent(languageTag)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        restartRecognition(recognitionConfig);
    }

    /** Starts a new recognition pass; results of earlier passes no longer count. */
    public void restartRecognition(Intent config) {
        SpeechRecognizer speech = recognizer.speech;
        // beginListening never calls recognizer.start, so start must already have run, or no pass
        // begins.
        if (!running || speech == null) {
            return;
        }
        // The new id is set before cancel, so callbacks raised by cancelling the old pass already
        // fail isCurrent.
        sessionId = UUID.randomUUID();
        speech.cancel();
        speech.setRecognitionListener(new SessionHolder(this, sessionId, 0));
        speech.startListening(config);
    }

    public boolean isCurrent(UUID id) {
        return running && id != null && id.equals(sessionId);
    }

    public static void applyResults(SpeechSession session, UUID id, Bundle results) {
        ArrayList<String> texts = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String text = texts == null || texts.isEmpty() || texts.get(0) == null ? "" : texts.get(0).trim();
        // Stale, empty or repeated text is dropped: a second "hello" right after "hello" sends no
        // new partial.
        if (!session.isCurrent(id) || text.isEmpty() || text.equals(session.buffer.text)) {
            return;
        }
        session.buffer.text = text;
        session.buffer.pending = true;
        session.buffer.lastUpdateMs = System.currentTimeMillis();
        session.listener.onPartialText(text);
    }

    /** The recognizer ended a pass: its phrase is sent, and listening goes on while the button is held. */
    public void finish(UUID id) {
        if (!isCurrent(id)) {
            return;
        }
        flush();
        // While the button is held, the same config starts another pass. Otherwise finish() stops
        // the session, and its flush finds nothing, since the buffer was just cleared.
        if (listening) {
            restartRecognition(recognitionConfig);
        } else {
            finish();
        }
    }

    public void finish() {
        flush();
        stop();
    }

    public void cancel() {
        // Clearing before stop discards the pending phrase instead of sending it.
        buffer.clear();
        stop();
    }

    private void flush() {
        if (buffer.pending && !buffer.text.isEmpty()) {
            String phrase = buffer.text;
            // The buffer is cleared before the listener runs, so a call back into this session
            // sees no pending phrase.
            buffer.clear();
            listener.onFinalText(phrase);
            listener.onPartialText("");
        }
    }

    private void stop() {
        // The flags and the id reset first, so late callbacks fail isCurrent. The recognizer is
        // destroyed and set to null, so the next start creates a new one.
        running = false;
        listening = false;
        sessionId = null;
        handler.removeCallbacks(pollRunnable);
        if (recognizer.speech != null) {
            recognizer.speech.destroy();
            recognizer.speech = null;
        }
        activity.updateTalkUi();
    }
}
