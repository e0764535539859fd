/*
 * Handles the result of the first recognition-support query for a SpeechRecognitionListener. It
 * picks an installed on-device language that matches the controller's locale, opens the recorded
 * audio file read-only, and starts a second support check handled by SupportCallback with step 1.
 * Failures end in controller.finishWith with empty text and "auto": status 2 when no matching
 * language is available, 1 for other errors.
 */
package app.ui;

import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.SpeechRecognizer;

import java.util.Collections;

// Checks whether the requested language is installed for on-device recognition.
public final class RecognitionSupportHandler implements RecognitionSupportCallback {
    public final SpeechRecognitionListener controller;

    public RecognitionSupportHandler(SpeechRecognitionListener controller) {
        this.controller = controller;
    }

    @Override
    public void onSupportResult(RecognitionSupport support) {
        // Once the controller has finished, later callbacks are ignored so it is not finished
        // twice.
        if (controller.finished.get()) return;
        String installed = AppUtils.matchLanguage(controller.locale,
                support == null ? Collections.emptyList() : support.getInstalledOnDeviceLanguages());
        if (installed.isEmpty()) {
            controller.finishWith(2, "", "auto");
            return;
        }
        try {
            // The descriptor is kept on the controller so closeReadPipe can release it here on
            // failure and the controller can reach it later.
            controller.readPipe = ParcelFileDescriptor.open(controller.audioFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            Intent audioIntent = controller.buildAudioIntent(installed, controller.readPipe);
            controller.recognizer.checkRecognitionSupport(audioIntent, controller.owner.appContext.getMainExecutor(),
                    new SupportCallback(controller, 1, installed));
        } catch (Exception ignored) {
            controller.closeReadPipe();
            controller.finishWith(1, "", "auto");
        }
    }

    @Override
    public void onError(int error) {
        // Language-not-supported and language-unavailable errors map to 2, the same as finding no
        // installed match; every other error code maps to 1.
        int status = error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                ? 2
                : 1;
        controller.finishWith(status, "", "auto");
    }
}
