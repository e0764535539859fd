/*
 * Starts an on-device speech recognition session, or ends it on timeout, depending on mode. Mode 0
 * stops with code 6 if the owner is closed or the session has already finished. Otherwise it
 * creates the recognizer, schedules a mode 1 copy of this task as the timeout, and asks for
 * recognition support, with RecognitionSupportHandler receiving the answer. Mode 1 ends the
 * session with code 5.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.speech.SpeechRecognizer;

public final class SpeechStartTask
        implements Runnable {
    public final int mode;

    public final SpeechRecognitionListener recognizer;

    public SpeechStartTask(SpeechRecognitionListener recognizer, int mode) {
        this.mode = mode;
        this.recognizer = recognizer;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                SpeechRecognitionListener recognizer = this.recognizer;
                LocalSpeechCache owner = recognizer.owner;

                Context context = owner.appContext;
                if (owner.closed.get() || recognizer.finished.get()) {
                    recognizer.finishWith(6, "", "auto");
                    break;
                }
                try {
                    recognizer.recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
                    recognizer.recognizer.setRecognitionListener(recognizer);
                    // The timeout is posted before the support check, so a check that never
                    // answers still ends in finishWith with code 5.
                    recognizer.timeoutTask = new SpeechStartTask(recognizer, 1);
                    owner.mainHandler.postDelayed(recognizer.timeoutTask, recognizer.timeoutMillis);
                    Intent intent = SpeechRecognitionListener.createRecognizerIntent(recognizer.locale);
                    recognizer.recognizer.checkRecognitionSupport(intent,
                                                                  context.getMainExecutor(),
                                                                  new RecognitionSupportHandler(recognizer));
                } catch (Exception ex) {
                    // Any exception during setup ends the session with code 1.
                    recognizer.finishWith(1, "", "auto");
                }
                break;
            }
            default: {
                this.recognizer.finishWith(5, "", "auto");
                break;
            }
        }
    }
}
