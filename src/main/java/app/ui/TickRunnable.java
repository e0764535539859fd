/*
 * Repeating tick that runs on the activity's main handler. Each mode reads activity state, updates
 * views and reposts itself until a limit or stop condition is reached. Modes 0, 3 and the default
 * time the group, post and direct-message recordings against getRecordingLimitMillis every 500 ms.
 * Mode 1 schedules a compact poll, and mode 2 sends a live heartbeat every 10 s. Mode 4 drives the
 * chat recording every 100 ms with amplitude-based speech detection. Each loop checks a recorder
 * or player field first, and if that field is null it stops because nothing reposts.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import java.util.Locale;

public final class TickRunnable implements Runnable {
  public final int mode;
  public final MainActivity activity;

  // The mode selects which recording timer or polling tick runs
  public TickRunnable(MainActivity activity, int type) {
    this.mode = type;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        // Once the group recorder is cleared, this tick neither updates nor reposts, so stopping
        // the recording also ends the timer.
        if (activity.groupRecorder != null) {
          MainActivity mainActivity = this.activity;
          TextView recordingTime = activity.statusLabel;
          long elapsed = SystemClock.elapsedRealtime() - activity.cacheTime;
          if (recordingTime != null) {
            activity.bindRecordingProgress(recordingTime, elapsed, mainActivity.getRecordingLimitMillis());
          }

          // Reaching the limit stops the recording with true; otherwise the tick reposts itself in
          // 500 ms.
          if (SystemClock.elapsedRealtime() - activity.cacheTime >= mainActivity.getRecordingLimitMillis()) {
            mainActivity.stopGroupRecording(true);
          } else {
            activity.mainHandler.postDelayed(this, 500L);
          }
        }
        return;
      case 1:
        // Because && short-circuits, startDeltaSync runs only when the screen is visible and
        // authState is 3. A poll is then scheduled only if that call returned false and this is
        // not the first run.
        if (activity.foregroundVisible && activity.authState == 3
            && !activity.startDeltaSync(false, false) && !activity.isFirstRun) {
          // The delay is at least 45 s. For example, a lastRefreshTime 60000 ms ahead of now gives
          // 60000, while one already in the past gives 45000.
          activity.scheduleCompactPoll(
              Math.max(45000L, activity.lastRefreshTime - SystemClock.elapsedRealtime())
          );
        }
        return;
      case 2:
        // The heartbeat repeats every 10 s only while the player exists and reports running.
        // Otherwise the loop ends.
        if (activity.audioPlayer != null && activity.audioPlayer.running) {
          activity.sendLiveFloor("heartbeat");
          activity.mainHandler.postDelayed(this, 10000L);
        }
        return;
      case 3:
        if (activity.postRecorder != null) {
          MainActivity mainActivity = this.activity;
          long elapsed = SystemClock.elapsedRealtime() - activity.lastEventTime;
          activity.bindRecordingProgress(activity.footerText, elapsed, mainActivity.getRecordingLimitMillis());
          if (elapsed >= mainActivity.getRecordingLimitMillis()) {
            activity.stopPostRecording(true);
          } else {
            activity.mainHandler.postDelayed(this, 500L);
          }
        }
        return;
      case 4:
        if (activity.recorder != null) {
          MainActivity mainActivity = this.activity;
          Handler handler = activity.mainHandler;
          TimerState guard = activity.serviceBinder;
          // The elapsed time is measured from chatRecordingStartedAt on the monotonic clock and is
          // used below for the display and the auto-stop check.
          long recordingElapsedMs = SystemClock.elapsedRealtime() - activity.chatRecordingStartedAt;
          int maxAmplitude;
          try {
            maxAmplitude = activity.recorder.getMaxAmplitude();
          } catch (Exception e) {
            Log.d("EchoMindNative", "Chat recorder amplitude unavailable", e);
            maxAmplitude = 0;
          }
          long nowMs = SystemClock.elapsedRealtime();
          int level = Math.max(0, maxAmplitude);
          // Voice activity: 2 = speech started, 3 = speech ended, 1 = no change
          int vadRequest;
          // guard.expired marks speech in progress. endTime holds the start of a loud candidate
          // (-1 means none), startTime the confirmed speech start, and duration the last loud
          // tick.
          if (!guard.expired) {
            if (level >= 1200) {
              if (guard.endTime < 0L) {
                guard.endTime = nowMs;
              }
              long candidateSince = guard.endTime;
              // Speech is confirmed only after 180 ms of continuous level at or above 1200. For
              // example, with the first loud tick at 1000, a tick at 1100 waits, while a tick at
              // 1200 confirms speech with startTime 1000.
              if (nowMs - candidateSince >= 180L) {
                guard.expired = true;
                guard.startTime = candidateSince;
                guard.duration = nowMs;
                vadRequest = 2;
              } else {
                vadRequest = 1;
              }
            } else {
              // Any quieter tick drops the candidate, so loudness must be unbroken to count.
              guard.endTime = -1L;
              vadRequest = 1;
            }
          } else if (level >= 700) {
            guard.duration = nowMs;
            vadRequest = 1;
          } else if (nowMs - guard.startTime >= 350L && nowMs - guard.duration >= 900L) {
            guard.expired = false;
            guard.endTime = -1L;
            vadRequest = 3;
          } else {
            vadRequest = 1;
          }
          if (vadRequest == 2) {
            VoiceState voiceState = activity.voiceState;
            if (voiceState.armed) {
              voiceState.state = 3;
            }
            // A pending stop task is cancelled so a scheduled stop cannot cut off speech that just
            // began.
            if (activity.pendingStopTask != null) {
              handler.removeCallbacks(activity.pendingStopTask);
              activity.pendingStopTask = null;
            }
            // Existing playback is stopped unless the settings allow playback to overlap
            // recording.
            if (activity.mediaPlayer != null && !activity.settingsStore.isPlaybackOverlapAllowed()) {
              activity.stopAudioPlayback(true);
            }
            mainActivity.showErrorMessage("Speech detected \u00b7 recording until you pause.");
          } else if (vadRequest == 3) {
            // Ending speech finishes the recording and returns without reposting, which ends the
            // loop.
            mainActivity.finishRecording(true, false, false);
            return;
          }
          // The shown seconds are kept between 1 and 99. For example, 250 ms shows "00:01" and
          // 120000 ms shows "00:99".
          long safeElapsedMs = Math.max(1000L, recordingElapsedMs);
          long clampedSeconds = Math.min(99L, safeElapsedMs / 1000L);
          if (activity.headerTitle != null) {
            activity.headerTitle.setText(String.format(Locale.US, "00:%02d", clampedSeconds));
          }
          if (activity.descriptionText != null) {
            if (guard.expired) {
              // While speaking, the bar frame alternates each whole second.
              String animationFrame = (safeElapsedMs / 1000L % 2L == 0L)
                  ? "\u2582 \u2584 \u2586 \u2587 \u2586 \u2584 \u2582"
                  : "\u2581 \u2583 \u2585 \u2587 \u2585 \u2583 \u2581";
              activity.descriptionText.setText(animationFrame);
            } else {
              activity.descriptionText.setText("Listening...");
            }
          }

          // stopAfterMs is the larger of max(100, minimum seconds × 1000 rounded) and maximum
          // seconds × 1000. For example, a minimum of 0.5 s and a maximum of 30 s give 30000.
          long minAutoStopMs = Math.max(100L, Math.round(activity.settingsStore.getMinRecordingSeconds() * 1000.0F));
          long maxRecordingMs = activity.settingsStore.getMaxRecordingSeconds() * 1000L;
          long stopAfterMs = Math.max(minAutoStopMs, maxRecordingMs);
          if (recordingElapsedMs >= stopAfterMs) {
            // guard.isActive() is passed as the first argument to finishRecording and its negation
            // as the third.
            boolean stoodUpAfterSpeech = guard.isActive();
            mainActivity.finishRecording(stoodUpAfterSpeech, true, !stoodUpAfterSpeech);
          } else {
            handler.postDelayed(this, 100L);
          }
        }
        return;
      default:
        // In the default mode, the direct-message recording is timed the same way as in mode 0,
        // with its own start time and status view.
        if (activity.voiceRecorder != null) {
          MainActivity mainActivity = this.activity;
          TextView voiceRecordingStatus = activity.emptyView;
          long elapsed = SystemClock.elapsedRealtime() - activity.dmRecordingStartedAt;
          activity.bindRecordingProgress(voiceRecordingStatus, elapsed, mainActivity.getRecordingLimitMillis());
          if (SystemClock.elapsedRealtime() - activity.dmRecordingStartedAt >= mainActivity.getRecordingLimitMillis()) {
            mainActivity.stopVoiceRecording(true);
          } else {
            activity.mainHandler.postDelayed(this, 500L);
          }
        }
    }
  }
}
