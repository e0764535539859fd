/*
 * Acts on a MediaRecorder only while it is still the activity's current recorder. A task posted
 * for an older recorder does nothing. Mode 0 releases it, shows label 82 and updates controls. Any
 * other mode calls stopRecording(true).
 */
package app.agent.ui;

import android.media.MediaRecorder;

import art.lazying.echomind.agent.AgentActivity;

public final class RecorderStopTask implements Runnable {
    public final int action;
    public final AgentActivity activity;
    public final MediaRecorder recorder;

    public RecorderStopTask(AgentActivity agentActivity, MediaRecorder mediaRecorder, int i) {
        this.action = i;
        this.activity = agentActivity;
        this.recorder = mediaRecorder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // Reference comparison: a recorder that was replaced or cleared after posting
                // fails this check.
                if (this.activity.recorder == this.recorder) {
                    this.activity.releaseRecorder();
                    this.activity.showMessage(this.activity.strings.getLabel(82));
                    this.activity.updateControls();
                    return;
                }
                return;
            default:
                if (this.activity.recorder == this.recorder) {
                    this.activity.stopRecording(true);
                    return;
                }
                return;
        }
    }
}
