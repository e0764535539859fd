/*
 * Receives the result of an on-device speech recognition support check for two kinds of caller.
 * For a dictation session, it passes the installed on-device languages to the DictationController,
 * or every device locale on error, but only while the session UUID is still current. For
 * audio-file recognition, it closes the read pipe and matches the requested language against the
 * installed ones. It then either starts listening on the audio file or finishes the listener with
 * a status code.
 */
package app.ui;

import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public final class SupportCallback implements RecognitionSupportCallback {
    // 0: language list for a dictation session; otherwise: start of an audio-file recognition.
    public final int kind;
    public final Object target;
    public final Object input;

    public SupportCallback(Object target, int kind, Object input) {
        this.kind = kind;
        this.target = target;
        this.input = input;
    }

    @Override
    public final void onSupportResult(RecognitionSupport recognitionSupport) {
        switch (kind) {
            case 0:
                DictationController dictationController = (DictationController) target;
                // A stale session UUID is ignored, so a late callback cannot replace the languages
                // of a newer session.
                if (dictationController.isCurrent((UUID) input)) {
                    dictationController.updateLanguages((UUID) input, recognitionSupport.getInstalledOnDeviceLanguages());
                    break;
                }
                break;
            default:
                SpeechRecognitionListener speechRecognitionListener = (SpeechRecognitionListener) target;
                speechRecognitionListener.closeReadPipe();
                // Nothing starts if the listener has already finished. A null support result
                // counts as no installed languages.
                if (!speechRecognitionListener.finished.get()) {
                    String matchLanguage = AppUtils.matchLanguage((String) input, recognitionSupport == null ? Collections.emptyList() : recognitionSupport.getInstalledOnDeviceLanguages());
                    if (matchLanguage.isEmpty()) {
                        // When no installed language matches, the listener ends with code 2 and
                        // language auto, the same code onError uses for its two language errors.
                        speechRecognitionListener.finishWith(2, "", "auto");
                    } else {
                        try {
                            speechRecognitionListener.language = matchLanguage;
                            // 268435456 is ParcelFileDescriptor.MODE_READ_ONLY; the descriptor for
                            // audioFile is passed in the recognition intent.
                            speechRecognitionListener.writePipe = ParcelFileDescriptor.open(speechRecognitionListener.audioFile, 268435456);
                            Intent buildAudioIntent = speechRecognitionListener.buildAudioIntent(matchLanguage, speechRecognitionListener.writePipe);
                            speechRecognitionListener.recognizer.startListening(buildAudioIntent);
                        } catch (Exception exception) {
                            // Any failure while opening the file or starting the recognizer ends
                            // with code 8 and the matched language.
                            speechRecognitionListener.finishWith(8, "", matchLanguage);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void onError(int i) {
        switch (kind) {
            case 0:
                DictationController dictationController = (DictationController) target;
                if (dictationController.isCurrent((UUID) input)) {
                    // Fall back to every locale the device knows.
                    ArrayList<String> languages = new ArrayList<>();
                    for (Locale locale : Locale.getAvailableLocales()) {
                        languages.add(locale.toLanguageTag());
                    }
                    dictationController.updateLanguages((UUID) input, languages);
                    break;
                }
                break;
            default:
                SpeechRecognitionListener speechRecognitionListener = (SpeechRecognitionListener) target;
                speechRecognitionListener.closeReadPipe();
                // Errors 12 and 13 are SpeechRecognizer's language-not-supported and
                // language-unavailable codes and map to 2; every other error maps to 1.
                speechRecognitionListener.finishWith(i == 12 || i == 13 ? 2 : 1, "", "auto");
                break;
        }
    }
}
