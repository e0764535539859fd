/*
 * Recovers the UI when audio playback fails by resetting the play button, stopping playback
 * through the activity and showing a short toast.
 */
package app.ui;

import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final MainActivity activity;
    public final Button playButton;

    public PlaybackErrorListener(MainActivity mainActivity, Button button) {
        this.activity = mainActivity;
        this.playButton = button;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        int iMediaPlaybackInkColor = MainActivity.INK_COLOR;
        MainActivity activity = this.activity;
        activity.updatePlayButton(this.playButton, "play");
        activity.stopPlayback();
        Toast.makeText(activity, "Audio playback failed", Toast.LENGTH_SHORT).show();
        // Returning true marks the error handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
