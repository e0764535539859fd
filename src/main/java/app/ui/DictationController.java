/*
 * Turns speech into text for whichever field is bound to the active AccountStore, and keeps one
 * SpeechRecognizer and one request id at a time. attach wires the mic button and the field's
 * listeners. startRecording begins listening only for the current request id. applyResults writes
 * each recognized phrase after the field's starting text. stop and finishDictation release the
 * recognizer and reset the button. Every callback checks isCurrent(id), so events from a session
 * that has ended are ignored. The main-thread handler's queued tasks are cleared on start, finish
 * and language selection.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.Toast;

import app.speech.DictationSession;
import art.lazying.echomind.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Speech-to-text into the app's text fields, one field at a time. Each field is bound through an
 * AccountStore kind 2 (controller, mic button, field, callback); a tap on the mic starts or stops
 * dictation, a long press picks the dictation language.
 */
public final class DictationController {
    public final MainActivity activity;
    /**
     * All delayed tasks go through postDelayed. removeCallbacksAndMessages(null) wipes them on
     * start, finish and language selection, so an old timer cannot act on a newer session.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DictationSession session = new DictationSession();
    public final DictationSettings settings;
    public final CommentOutbox outbox;
    /**
     * At most one recognizer exists. releaseRecognizer destroys it and sets it to null before a
     * new one is created.
     */
    public SpeechRecognizer recognizer;
    /**
     * Callbacks carry the id they were created with. finishDictation sets this to null, so every
     * later callback fails isCurrent.
     */
    public UUID requestId;
    /**
     * The binding that receives recognized text, or null when no dictation is running.
     */
    public AccountStore activeTarget;
    public AlertDialog activeDialog;
    public boolean listening;
    /**
     * Set by clearPending when the language dialog is open. A mic tap then leaves the running
     * dictation alone.
     */
    public boolean locked;
    /**
     * While this is true, isCurrent rejects every id, so nothing is recorded or applied.
     */
    public boolean stopped;
    public boolean speechEnded;
    public boolean permissionDenied;
    public boolean permissionRequested;

    public DictationController(MainActivity activity) {
        this.activity = activity;
        this.settings = new DictationSettings(activity);
        // Source of the screen context key that refresh copies into the session.
        this.outbox = new CommentOutbox((Object) activity);
    }

    /** Binds a mic button to a text field; callback runs after dictated text lands in it. */
    public void attach(EditText input, IconButton button, Runnable callback) {
        // Runs first, so a dictation whose field has left the screen stops before the new binding
        // is wired.
        refresh();
        AccountStore binding = new AccountStore(this, button, input, callback);
        // Draws the idle mic icon and the "Dictate" description for the new binding.
        setActive(binding, false);
        button.setOnClickListener(new ClickRouter(this, 12, binding));
        button.setOnLongClickListener(new DictationLongClickListener(this, input, binding));
        input.addTextChangedListener(new TextChangeWatcher(this, 2, binding));
        input.addOnAttachStateChangeListener(new ViewDetachListener(this, binding));
    }

    /**
     * Asks for partial results but only one candidate. applyResults reads index 0 only.
     */
    public static Intent createRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        return intent;
    }

    public boolean isCurrent(UUID id) {
        // A null id or a stale id is never current. For example, a callback holding an id from
        // before finishDictation sees requestId as null and is ignored.
        return !stopped && id != null && id.equals(requestId);
    }

    public boolean canRecord() {
        return SpeechRecognizer.isRecognitionAvailable(activity);
    }

    public void postDelayed(long delayMs, Runnable task) {
        handler.postDelayed(task, delayMs);
    }

    public void startRecording(UUID id) {
        if (!isCurrent(id) || activeTarget == null) return;
        // Drops pending delayed tasks so they cannot interfere with the new recording.
        handler.removeCallbacksAndMessages(null);
        try {
            // Destroys any earlier recognizer before a new one is created.
            releaseRecognizer();
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(new SessionHolder(this, id, 1));
            Intent intent = createRecognizerIntent();
            String locale = settings.localeTag();
            session.localeTag = locale;
            // An empty tag means the device default, so EXTRA_LANGUAGE is left out.
            if (!locale.isEmpty()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
            listening = true;
            // Clears the flags from the previous session.
            speechEnded = false;
            permissionDenied = false;
            recognizer.startListening(intent);
            // The button turns active only if startListening did not throw.
            setActive(activeTarget, true);
        } catch (RuntimeException error) {
            // showMessage calls stop, so a failed start also ends the session and resets the
            // button.
            showMessage("Dictation unavailable. Use the keyboard or send an audio message.");
        }
    }

    /** Writes recognized text after the text the field held when dictation began. */
    public static void applyResults(DictationController controller, UUID id, Bundle results) {
        AccountStore target = controller.activeTarget;
        ArrayList<String> values = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Ignores results that are stale, have no target, or hold no first candidate.
        if (!controller.isCurrent(id) || target == null || values == null || values.isEmpty() || values.get(0) == null) return;
        String heard = values.get(0).trim();
        if (heard.isEmpty()) return;
        String base = controller.session.originalText;
        // The text is always built from originalText, not currentText, so each new result replaces
        // the previous one instead of stacking. For example, base "Hello" with heard "world" gives
        // "Hello world", base "Hello " gives "Hello world", and an empty base gives "world".
        String text = base.isEmpty() || Character.isWhitespace(base.charAt(base.length() - 1)) ? base + heard : base + " " + heard;
        controller.session.currentText = text;
        EditText input = (EditText) target.second;
        input.setText(text);
        // Moves the caret to the end of the new text.
        input.setSelection(text.length());
        if (target.third != null) ((Runnable) target.third).run();
    }

    /** Ends dictation, keeping what was written. */
    public void finishDictation() {
        handler.removeCallbacksAndMessages(null);
        releaseRecognizer();
        listening = false;
        speechEnded = false;
        requestId = null;
        session.id = null;
        AccountStore target = activeTarget;
        // Cleared before the icon is reset, so results that arrive late fail the target check. The
        // field keeps its text.
        activeTarget = null;
        if (target != null) setActive(target, false);
    }

    public void start() {
        // Retries with the current id. It does nothing once requestId is null.
        startRecording(requestId);
    }

    public void stop() {
        if (recognizer != null) {
            try {
                // Errors from cancel are swallowed so that finishDictation still runs.
                recognizer.cancel();
            } catch (RuntimeException ignored) {
            }
        }
        finishDictation();
    }

    /** Before a mic tap: ends what another field was doing, unless the language picker is open. */
    public void clearPending() {
        locked = activeDialog != null && activeDialog.isShowing();
        if (!locked) stop();
    }

    /** Takes the current screen context; a dictation whose field is no longer in it stops. */
    public void refresh() {
        session.cacheKey = outbox.cacheKey();
        // A running dictation stops when its binding is no longer attached and active.
        if (activeTarget != null && !activeTarget.isViewAttachedAndActive()) stop();
    }

    public void setActive(AccountStore binding, boolean active) {
        IconButton button = (IconButton) binding.first;
        // Active uses the accent color, idle the muted color. Both draw at 20dp.
        button.setIcon(9, active ? activity.accentColor : activity.mutedColor, activity.dp(20), active);
        button.setContentDescription(active ? "Stop dictation" : "Dictate");
    }

    public void showMessage(String message) {
        // Every message shown here also ends dictation.
        stop();
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** Shows the locales dictation can use; the pick is saved by DialogActionListener. */
    public void updateLanguages(UUID id, List languages) {
        if (!isCurrent(id)) return;
        handler.removeCallbacksAndMessages(null);
        // The recognizer is released while the user picks a language.
        releaseRecognizer();
        ArrayList<String> tags = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (Object language : languages) {
            String tag = language == null ? "" : language.toString().trim();
            // Skips null, blank and duplicate tags. For example, "en-US" and " en-US" produce a
            // single entry.
            if (tag.isEmpty() || tags.contains(tag)) continue;
            tags.add(tag);
            names.add(Locale.forLanguageTag(tag).getDisplayName() + " (" + tag + ")");
        }
        if (tags.isEmpty()) {
            showMessage("Dictation unavailable. Use the keyboard or send an audio message.");
            return;
        }
        activeDialog = new AlertDialog.Builder(activity).setTitle("Dictation language")
                .setItems(names.toArray(new String[0]), new DialogActionListener(this, activeTarget, tags, 8))
                .setNegativeButton("Cancel", new DialogClickListener2(2, this)).create();
        activeDialog.setOnDismissListener(new DismissListener(1, this));
        activeDialog.show();
    }

    private void releaseRecognizer() {
        if (recognizer == null) return;
        try {
            recognizer.destroy();
        } catch (RuntimeException ignored) {
        }
        // Set to null even if destroy threw, so a second release does nothing.
        recognizer = null;
    }
}
