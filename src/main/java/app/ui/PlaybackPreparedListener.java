/*
 * Starts playback once the media player is prepared, first switching the linked button to its
 * pause state.
 */
package app.ui;

import android.media.MediaPlayer;
import android.widget.Button;

import art.lazying.echomind.MainActivity;

public final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;
    public final Button button;

    public PlaybackPreparedListener(MainActivity mainActivity, Button button) {
        this.activity = mainActivity;
        this.button = button;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        MainActivity mainActivity = this.activity;
        mainActivity.updatePlayButton(this.button, "pause");
        mediaPlayer.start();
    }
}
