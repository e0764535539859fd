/*
 * MediaRecorder error listener that does not act inside the callback but posts a stop task to the
 * owning activity's main handler. Modes 0, 1 and 2 cast the owner to MainActivity and post a
 * RecorderStopRunnable with tags 1, 0 and 4. Any other mode casts the owner to AgentActivity and
 * posts a RecorderStopTask with tag 0. The error codes are not passed on.
 */
package app.ui;

import android.media.MediaRecorder;

import androidx.activity.m_2;

import app.agent.ui.RecorderStopTask;
import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

public final class RecorderErrorListener implements MediaRecorder.OnErrorListener {
    public final int mode;
    public final m_2 owner;

    public RecorderErrorListener(m_2 activity, int i) {
        this.mode = i;
        this.owner = activity;
    }

    @Override // android.media.MediaRecorder.OnErrorListener
    public final void onError(MediaRecorder mediaRecorder, int i, int i2) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                mainActivity.mainHandler.post(new RecorderStopRunnable(mainActivity, mediaRecorder, 1));
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.owner;
                mainActivity2.mainHandler.post(new RecorderStopRunnable(mainActivity2, mediaRecorder, 0));
                return;
            case 2:
                MainActivity mainActivity3 = (MainActivity) this.owner;
                mainActivity3.mainHandler.post(new RecorderStopRunnable(mainActivity3, mediaRecorder, 4));
                return;
            default:
                AgentActivity agentActivity = (AgentActivity) this.owner;
                agentActivity.mainHandler.post(new RecorderStopTask(agentActivity, mediaRecorder, 0));
                return;
        }
    }
}
