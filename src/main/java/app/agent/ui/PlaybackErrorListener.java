/*
 * Handles a MediaPlayer error for an attachment's audio. It puts the size text back in the
 * duration view, stops audio and shows a long toast with label 71 from strings.
 */
package app.agent.ui;

import android.media.MediaPlayer;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.agent.AgentActivity;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final AgentActivity activity;
    public final TextView durationView;
    public final Attachment attachment;

    public PlaybackErrorListener(AgentActivity agentActivity, TextView textView, Attachment attachment) {
        this.activity = agentActivity;
        this.durationView = textView;
        this.attachment = attachment;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        this.durationView.setText(AgentActivity.formatSize(this.attachment.sizeBytes));
        this.activity.stopAudio();
        AgentActivity agentActivity = this.activity;
        Toast.makeText(agentActivity, agentActivity.strings.getLabel(71), Toast.LENGTH_LONG).show();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // OnCompletionListener.
        return true;
    }
}
