/*
 * RecognitionListener shared by two speech features: with kind 0 the owner is a SpeechSession,
 * otherwise it is a DictationController. Each instance is bound to one sessionId, which callbacks
 * check with the owner's isCurrent or pass to applyResults, so events from an older recognizer
 * session do not affect the current one. Only end of speech, errors, partial and final results,
 * and RMS changes act; the other callbacks are empty.
 */
package app.ui;

import android.os.Bundle;
import android.speech.RecognitionListener;

import art.lazying.echomind.MainActivity;

import java.util.UUID;

public final class SessionHolder implements RecognitionListener {
   public final int kind;
   /**
    * Cast to SpeechSession or DictationController according to kind.
    */
   public final Object owner;
   public final UUID sessionId;

   public SessionHolder(Object owner, UUID sessionId, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.sessionId = sessionId;
   }

   private final void onSessionBeginning() {}

   private final void onDictationBeginning() {}

   private final void onSessionBuffer(byte[] buffer) {}

   private final void onDictationBuffer(byte[] buffer) {}

   private final void onSessionEnd() {}

   private final void onSessionEvent(int eventType, Bundle params) {}

   private final void onDictationEvent(int eventType, Bundle params) {}

   private final void onSessionReady(Bundle params) {}

   private final void onDictationReady(Bundle params) {}

   private final void onDictationRms(float rms) {}

   @Override
   public final void onBeginningOfSpeech() {
      int kind = this.kind;
   }

   @Override
   public final void onBufferReceived(byte[] buffer) {
      int kind = this.kind;
   }

   @Override
   public final void onEndOfSpeech() {
      switch(this.kind) {
      case 0:
         break;
      default: {
         DictationController controller = (DictationController)this.owner;
         UUID sessionId = this.sessionId;
         // After end of speech the controller waits 2000 ms, then runs LocationParcel with code 25
         // for this session.
         if (controller.isCurrent(sessionId)) {
            controller.speechEnded = true;
            controller.postDelayed(2000L, new LocationParcel(this, 25, sessionId));
         }
         break;
      }
      }
   }

   @Override
   public final void onError(int error) {
      int kind = this.kind;
      UUID sessionId = this.sessionId;
      Object owner = this.owner;
      switch(kind) {
      case 0: {
         SpeechSession session = (SpeechSession)owner;
         if (session.isCurrent(sessionId)) {
            // 8 and 9 are SpeechRecognizer.ERROR_RECOGNIZER_BUSY and
            // ERROR_INSUFFICIENT_PERMISSIONS. For these the status suggests another input method
            // and the session is cancelled; any other error just finishes the session.
            if (error != 9 && error != 8) {
               session.finish(sessionId);
            } else {
               MainActivity activity = (MainActivity)session.repository.dependency;
               activity.setStatusText("Dictation unavailable. Use the keyboard or send an audio message.");
               session.cancel();
            }
         }
         break;
      }
      default: {
         DictationController controller = (DictationController)owner;
         if (controller.isCurrent(sessionId)) {
            controller.showMessage("Dictation stopped. Your text is kept.");
         }
      }
      }

   }

   @Override
   public final void onEvent(int eventType, Bundle params) {
      int kind = this.kind;
   }

   @Override
   public final void onPartialResults(Bundle results) {
      switch(this.kind) {
      case 0:
         // Partial results update the text without ending the session.
         SpeechSession.applyResults((SpeechSession)this.owner, this.sessionId, results);
         break;
      default:
         DictationController.applyResults((DictationController)this.owner, this.sessionId, results);
      }

   }

   @Override
   public final void onReadyForSpeech(Bundle params) {
      int kind = this.kind;
   }

   @Override
   public final void onResults(Bundle results) {
      switch(this.kind) {
      case 0: {
         SpeechSession session = (SpeechSession)this.owner;
         UUID sessionId = this.sessionId;
         // Final results are applied, then the session finishes; the controller, by contrast,
         // finishes dictation only if its session is still current.
         SpeechSession.applyResults(session, sessionId, results);
         session.finish(sessionId);
         break;
      }
      default: {
         DictationController controller = (DictationController)this.owner;
         UUID sessionId = this.sessionId;
         DictationController.applyResults(controller, sessionId, results);
         if (controller.isCurrent(sessionId)) {
            controller.finishDictation();
         }
      }
      }

   }

   @Override
   public final void onRmsChanged(float rms) {
      switch(this.kind) {
      case 0:
         SpeechSession session = (SpeechSession)this.owner;
         if (session.isCurrent(this.sessionId)) {
            EchoMindRepository2 repository = session.repository;
            // Map the recognizer's dB range onto 0..1
            float level = Math.max(0.0F, Math.min(1.0F, (rms + 2.0F) / 12.0F));
            MainActivity activity = (MainActivity)repository.dependency;
            WaveformView waveform = activity.composerView;
            if (waveform != null) {
               SpeechSession player = activity.audioPlayer;
               // Without an audio player, the waveform is drawn as not listening.
               boolean listening = false;
               if (player != null) {
                  listening = player.listening;
               }

               waveform.setLevel(level, listening);
            }
         }
      // Kind 0 falls through to here, so only a SpeechSession updates the waveform.
      default:
         return;
      }
   }
}
