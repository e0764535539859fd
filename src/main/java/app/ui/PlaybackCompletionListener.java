/*
 * Reacts to the end of audio playback for one of two screens. Mode 0 expects host to be a
 * MainActivity and statusView a Button; it resets that button to play and stops playback. Other
 * modes expect an AgentActivity, set the status to its label 68 and stop the audio. A mismatched
 * host or view throws ClassCastException.
 */
package app.ui;

import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	public final int mode;
	public final androidx.activity.m_2 host;
	public final TextView statusView;

	public PlaybackCompletionListener(androidx.activity.m_2 host, TextView statusView, int mode) {
		this.mode = mode;
		this.host = host;
		this.statusView = statusView;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		switch (this.mode) {
		case 0: {
			final MainActivity activity = (MainActivity) host;
			final Button button = (Button) statusView;
			activity.updatePlayButton(button, "play");
			activity.stopPlayback();
			break;
		}
		default: {
			final AgentActivity activity = (AgentActivity) host;
			statusView.setText(activity.strings.getLabel(68));
			activity.stopAudio();
			break;
		}
		}
	}
}
