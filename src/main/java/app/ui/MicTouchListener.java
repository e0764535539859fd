/*
 * Handles a press-and-hold microphone control. On press it marks recording and claims the live
 * floor. It then creates and prepares a SpeechSession if none is ready and starts listening once
 * the permission and recogniser checks pass. Finally it restarts the activity's friendState
 * runnable on a 10-second delay. Release or cancel clears the flag and releases the live session.
 * Every touch event is consumed.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;

import art.lazying.echomind.MainActivity;

import java.util.Locale;

public final class MicTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final SenderInfo speechHost;

    public MicTouchListener(MainActivity activity, SenderInfo speechHost) {
        this.activity = activity;
        this.speechHost = speechHost;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int inkColor = MainActivity.INK_COLOR;
        int action = event.getActionMasked();
        MainActivity activity = this.activity;
        // Action 0 is MotionEvent.ACTION_DOWN.
        if (action == 0) {
            // A second down while already recording is ignored, so only one session start runs per
            // press.
            if (activity.isRecording) {
                return true;
            }
            activity.isRecording = true;
            TickRunnable repository = activity.friendState;
            Handler handler = activity.mainHandler;
            int speaker = activity.floorHolderId;
            // When another user holds the floor, handling stops here, after isRecording has
            // already been set.
            if (speaker > 0 && speaker != activity.currentUserId) {
                return true;
            }
            // An existing session is reused only while prepared; otherwise a new one replaces it.
            if (activity.audioPlayer == null || !activity.audioPlayer.prepared) {
                SpeechSession created = new SpeechSession(activity,
                        new EchoMindRepository2(activity, speechHost));
                activity.audioPlayer = created;
                String languageTag = Locale.getDefault().toLanguageTag();
                if (!created.prepared) {
                    // Falls back to the default locale tag when the trimmed tag is empty.
                    created.languageTag = languageTag != null && !languageTag.trim().isEmpty()
                            ? languageTag.trim() : Locale.getDefault().toLanguageTag();
                    created.prepared = true;
                    created.recognizer.start();
                }
            }
            activity.sendLiveFloor("acquire");
            SpeechSession session = activity.audioPlayer;
            PollRunnable checkRecording = session.pollRunnable;
            Handler recognitionHandler = session.handler;
            EchoMindRepository2 activityView = session.repository;
            Activity host = session.activity;
            // Listening starts at most once per session; a session already listening skips
            // straight to the timer reset.
            if (session.prepared && !session.listening) {
                // Without the RECORD_AUDIO permission it requests it and shows a status message
                // instead of listening; the user must press again after granting.
                if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    host.requestPermissions(
                            new String[]{Manifest.permission.RECORD_AUDIO}, 41032);
                    ((MainActivity) activityView.dependency).setStatusText(
                            "Allow the microphone to use live translation.");
                } else if (!SpeechRecognizer.isRecognitionAvailable(host)) {
                    ((MainActivity) activityView.dependency).setStatusText(
                            "Live translation needs on-device dictation for this language.");
                } else {
                    session.listening = true;
                    session.recognizer.start();
                    ((MainActivity) activityView.dependency).updateTalkUi();
                    session.beginListening();
                    // Removing before posting keeps only one pending poll, which is due 200 ms
                    // after listening starts.
                    recognitionHandler.removeCallbacks(checkRecording);
                    recognitionHandler.postDelayed(checkRecording, 200L);
                }
            }
            // Each press restarts the 10-second timer rather than adding a second one.
            handler.removeCallbacks(repository);
            handler.postDelayed(repository, 10000L);
            activity.updateTalkUi();
            return true;
        }
        // 1 is ACTION_UP and 3 is ACTION_CANCEL; both end recording, and a release without a
        // recorded press is ignored.
        if (action == 1 || action == 3) {
            if (!activity.isRecording) {
                return true;
            }
            activity.isRecording = false;
            activity.releaseLiveSession();
            return true;
        }
        // Move and other actions are consumed too, so no other listener receives this gesture.
        return true;
    }
}
