/*
 * Callbacks for three recorders held by the activity: voice, post and group. Each action first
 * checks that the recorder it captured is still the activity's current one, so a late callback for
 * a recorder that has been replaced does nothing. Failure modes release the recorder, delete its
 * temporary file and refresh the UI with a retry message; stop modes end recording through the
 * activity's stop methods.
 */
package app.ui;

import android.media.MediaRecorder;

import art.lazying.echomind.MainActivity;

import java.io.File;

/** Modes 0, 1 and 4 discard a failed recording; 2, 3 and 5 stop a recorder that is still current. */
public final class RecorderStopRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final MediaRecorder recorder;

    public RecorderStopRunnable(MainActivity activity, MediaRecorder recorder, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.recorder = recorder;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                onHold();
                break;
            case 1:
                onGroupHold();
                break;
            case 2:
                // This is an identity comparison, so only the exact MediaRecorder captured when
                // this runnable was built can stop recording.
                if (activity.voiceRecorder == recorder) {
                    activity.stopVoiceRecording(true);
                }
                break;
            case 3:
                if (activity.postRecorder == recorder) {
                    activity.stopPostRecording(true);
                }
                break;
            case 4:
                onGroupRecordingFailed();
                break;
            default:
                if (activity.groupRecorder == recorder) {
                    activity.stopGroupRecording(true);
                }
                break;
        }
    }

    private void onHold() {
        if (activity.voiceRecorder != recorder) {
            return;
        }
        // The file is read before the release call, so the same file is deleted whatever that call
        // does to the field.
        File abandoned = activity.dmRecordingFile;
        activity.releaseVoiceRecorder();
        MainActivity.deleteTempAudio(abandoned);
        activity.refreshRecordingUi();
        activity.setStatusText("Voice recording could not finish. Please try again.");
    }

    private void onGroupHold() {
        if (activity.postRecorder != recorder) {
            return;
        }
        File abandoned = activity.postAudioFile;
        // The post path uses stopRecording and syncRecordControls where the other two paths use a
        // release call and a refresh call.
        activity.stopRecording();
        MainActivity.deleteTempAudio(abandoned);
        activity.syncRecordControls();
        activity.setStatusText2("Recording could not finish. Please try again.");
    }

    private void onGroupRecordingFailed() {
        if (activity.groupRecorder != recorder) {
            return;
        }
        File abandoned = activity.groupAudioFile;
        activity.releaseGroupRecorder();
        MainActivity.deleteTempAudio(abandoned);
        activity.refreshGroupRecordingUi();
        // The group message is stored in the groupStatus field rather than set on a view, and
        // loadThreadIfNeeded runs after it.
        activity.groupStatus = "Group recording could not finish. Please try again.";
        activity.loadThreadIfNeeded();
    }
}
