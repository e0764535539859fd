/*
 * Collects the outcome of one platform speech recognition session for a thread waiting on
 * doneLatch. The recognizer reports through onResults or onError, and both call finishWith.
 * finishWith acts only once: it stores the text, language and result code, removes the timeout
 * task, tears down the recognizer and both pipes, clears the owner's pending reference if it still
 * points here, then releases the latch. The recognizer, pipes and timeout task are public,
 * non-final fields set from outside this class. buildAudioIntent makes the recognizer read audio
 * from a supplied descriptor instead of the microphone.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class SpeechRecognitionListener implements RecognitionListener {
    public final LocalSpeechCache owner;
    public final File audioFile;
    public final RetryDelay audioConfig;
    public final String locale;
    public final long timeoutMillis;
    /**
     * Counted down once, at the end of finishWith; after await returns, a waiter reads the
     * volatile resultText, language and errorCode.
     */
    public final CountDownLatch doneLatch = new CountDownLatch(1);
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public volatile String resultText = "";
    public volatile String language = "auto";
    /**
     * Starts at 8, the code onError uses for errors it does not list, until finishWith overwrites
     * it.
     */
    public volatile int errorCode = 8;
    public ParcelFileDescriptor writePipe;
    public ParcelFileDescriptor readPipe;
    public SpeechRecognizer recognizer;
    public SpeechStartTask timeoutTask;

    public SpeechRecognitionListener(LocalSpeechCache owner, File audioFile, RetryDelay audioConfig, String locale, long timeoutMillis) {
        this.owner = owner;
        this.audioFile = audioFile;
        this.audioConfig = audioConfig;
        this.locale = locale;
        // Timeouts below 250 ms are raised to 250; e.g. 100, 0 and any negative value all become
        // 250.
        this.timeoutMillis = Math.max(250L, timeoutMillis);
    }

    /**
     * Progress callbacks are ignored; only final results and errors end the session.
     */
    @Override public void onReadyForSpeech(Bundle params) { }
    @Override public void onBeginningOfSpeech() { }
    @Override public void onRmsChanged(float rmsdB) { }
    @Override public void onBufferReceived(byte[] buffer) { }
    @Override public void onEndOfSpeech() { }
    @Override public void onPartialResults(Bundle partialResults) { }
    @Override public void onEvent(int eventType, Bundle params) { }

    @Override
    public void onResults(Bundle results) {
        // The first candidate that is non-empty after sanitizing is taken, e.g. a first entry that
        // sanitizes to empty is skipped for the second; a null bundle or list leaves the text
        // empty.
        ArrayList<String> values = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String text = "";
        if (values != null) {
            for (String value : values) {
                text = AppUtils.sanitizeBody(value);
                if (!text.isEmpty()) break;
            }
        }
        // No usable candidate gives code 4, the same as a no-match error; language is passed on
        // from the field, which starts as "auto".
        finishWith(text.isEmpty() ? 4 : 0, text, language);
    }

    @Override
    public void onError(int error) {
        // Map recognizer errors to the app's own result codes.
        final int code;
        // E.g. ERROR_NO_MATCH gives 4, ERROR_RECOGNIZER_BUSY gives 3, and ERROR_NETWORK, which is
        // not listed, falls through to 8.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) code = 4;
        else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) code = 3;
        else code = error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                ? 2
                : 8;
        // Every error clears the text and resets the language to "auto".
        finishWith(code, "", "auto");
    }

    public static Intent createRecognizerIntent(String locale) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
        // Up to three candidates are requested for the loop in onResults; partial results are off,
        // so onPartialResults never matters, and offline recognition is preferred.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        return intent;
    }

    public Intent buildAudioIntent(String locale, ParcelFileDescriptor audioSource) {
        Intent intent = createRecognizerIntent(locale);
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, audioSource);
        // Channel count, encoding and sampling rate are taken, in that order, from the RetryDelay
        // fields baseDelay, maxDelay and attempts.
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, audioConfig.baseDelay);
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, audioConfig.maxDelay);
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, audioConfig.attempts);
        return intent;
    }

    public void finishWith(int code, String text, String recognizedLanguage) {
        // compareAndSet lets only the first caller through; a later result, error or timeout
        // returns at once without touching any state.
        if (!finished.compareAndSet(false, true)) return;
        resultText = AppUtils.sanitizeBody(text);
        language = recognizedLanguage == null || recognizedLanguage.trim().isEmpty() ? "auto" : recognizedLanguage.trim();
        // Non-empty text forces code 0 whatever code was passed; empty text keeps the code given.
        errorCode = resultText.isEmpty() ? code : 0;
        if (timeoutTask != null) {
            // Removing the callback from the owner's main handler stops the timeout from running
            // after completion.
            owner.mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (recognizer != null) {
            // cancel and destroy are guarded one by one, so a failure in either still lets the
            // other and the pipe cleanup run.
            try {
                recognizer.cancel();
            } catch (Exception ignored) {
            }
            try {
                recognizer.destroy();
            } catch (Exception ignored) {
            }
            recognizer = null;
        }
        closeReadPipe();
        if (writePipe != null) {
            try {
                writePipe.close();
            } catch (IOException ignored) {
            }
            writePipe = null;
        }
        // Clear the owner's active listener only while it still refers to this one.
        AtomicReference active = owner.pending;
        // The loop retries the swap while the reference still holds this listener, and ends at
        // once if another listener has taken its place.
        while (!active.compareAndSet(this, null) && active.get() == this) {
        }
        // Released last, so a waiter sees the final fields with the recognizer and pipes already
        // released.
        doneLatch.countDown();
    }

    public void closeReadPipe() {
        if (readPipe == null) return;
        try {
            readPipe.close();
        } catch (IOException ignored) {
        }
        readPipe = null;
    }
}
