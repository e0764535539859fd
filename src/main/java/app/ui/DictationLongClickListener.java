/*
 * Starts a dictation session on a long press of the input. This needs the input to be enabled, the
 * controller not already listening, the target view attached and active, dictation not disabled
 * and recording possible. It seeds the controller's shared session with a fresh UUID, the chosen
 * locale and the target's current text. It then gathers the languages to offer: all installed
 * locales below API 33, or an on-device support check from API 33 on. The long press is consumed
 * whatever happens.
 */
package app.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;

import app.speech.DictationSession;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public final class DictationLongClickListener implements View.OnLongClickListener {

    public final DictationController host;

    public final EditText input;

    public final AccountStore thread;

    public DictationLongClickListener(DictationController host, EditText input, AccountStore thread) {
        this.host = host;
        this.input = input;
        this.thread = thread;
    }

    @Override
    public final boolean onLongClick(View ignored) {
        DictationController host = this.host;
        if (input.isEnabled()) {
            DictationSettings settings = host.settings;
            host.refresh();
            if (!host.listening) {
                AccountStore store = thread;
                if (store.isViewAttachedAndActive() && !settings.isDisabled()) {
                    if (!host.canRecord()) {
                        host.showMessage("Dictation unavailable. Use the keyboard or send an audio message.");
                    } else {
                        host.activeTarget = store;
                        DictationSession session = host.session;
                        String localeTag = settings.localeTag();
                        // The starting text is read from the target store's EditText, not from the
                        // pressed input field, and kept as both the original and the current text.
                        String text = ((EditText) store.second).getText().toString();
                        session.id = UUID.randomUUID();
                        session.localeTag = localeTag;
                        session.originalText = text;
                        session.currentText = text;
                        UUID sessionId = (UUID) session.id;
                        // The same UUID is stored as requestId and handed to the timeout task and
                        // the support callback.
                        host.requestId = sessionId;
                        if (Build.VERSION.SDK_INT < 33) {
                            // On-device support cannot be queried here, so every installed locale is offered.
                            ArrayList<String> tags = new ArrayList<>();
                            for (Locale available : Locale.getAvailableLocales()) {
                                tags.add(available.toLanguageTag());
                            }
                            host.updateLanguages(sessionId, tags);
                        } else {
                            try {
                                host.recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(host.activity);
                                // A task for this session is scheduled 3 seconds out before the
                                // support check begins.
                                host.postDelayed(3000L, new SessionTask(host, sessionId, 1));
                                SpeechRecognizer recognizer = host.recognizer;
                                Intent intent = DictationController.createRecognizerIntent();
                                Handler handler = host.handler;
                                recognizer.checkRecognitionSupport(intent, new HandlerExecutor(handler), new SupportCallback(host, 0, sessionId));
                            } catch (RuntimeException error) {
                                host.showMessage("Dictation unavailable. Use the keyboard or send an audio message.");
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
}
