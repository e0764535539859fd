/*
 * Listens for MediaRecorder info events and, once the maximum duration is reached, posts a stop
 * runnable to the owning activity's main handler instead of stopping inline. Kinds 0 to 2 cast the
 * stored activity to MainActivity and post RecorderStopRunnable with codes 3, 2 and 5. Any other
 * kind casts it to AgentActivity and posts RecorderStopTask with code 1.
 */
package app.ui;

import android.media.MediaRecorder;

import app.agent.ui.RecorderStopTask;
import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

// Stops the recording through the owning activity when the recorder reports that the maximum duration was reached.
public final class RecorderInfoListener implements MediaRecorder.OnInfoListener {

    public final int kind;

    public final androidx.activity.m_2 activity;

    public RecorderInfoListener(androidx.activity.m_2 activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onInfo(MediaRecorder recorder, int what, int extra) {
        int kind = this.kind;
        androidx.activity.m_2 activity = this.activity;
            // what == 800: maximum duration reached
            switch (kind) {
                case 0:
                    // The cast happens before the what check, so a kind that does not match the
                    // activity's class throws ClassCastException on any info event.
                    MainActivity current42 = (MainActivity)activity;
                    if (what == 800) {
                        current42.mainHandler.post(new RecorderStopRunnable(current42, recorder, 3));
                        return;
                    }
                    return;
                case 1:
                    MainActivity current43 = (MainActivity)activity;
                    if (what == 800) {
                        current43.mainHandler.post(new RecorderStopRunnable(current43, recorder, 2));
                        return;
                    }
                    return;
                case 2:
                    MainActivity current44 = (MainActivity)activity;
                    if (what == 800) {
                        current44.mainHandler.post(new RecorderStopRunnable(current44, recorder, 5));
                        return;
                    }
                    return;
                default:
                    AgentActivity mainActivity14 = (AgentActivity)activity;
                    if (what == 800) {
                        mainActivity14.mainHandler.post(new RecorderStopTask(mainActivity14, recorder, 1));
                        return;
                    }
                    return;
            }
    }
}
