/*
 * Prepared callback that starts playback only if the prepared player is still the activity's
 * current player and voice playback is still marked as playing. Otherwise it releases that player.
 */
package app.ui;

import android.media.MediaPlayer;

import art.lazying.echomind.MainActivity;

public final class PreparedPlayerListener implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;

    public PreparedPlayerListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        MainActivity mainActivity = this.activity;
        MediaPlayer mediaPlayer2 = mainActivity.mediaPlayer;
        // A reference comparison catches a player that was replaced while it prepared, so an old
        // player is released and never started.
        if (mediaPlayer2 == mediaPlayer && mainActivity.voiceState.playing) {
            mediaPlayer.start();
        } else {
            mediaPlayer.release();
        }
    }
}
