/*
 * Releases a media player that reported an error and, unless a reply is awaited, ends the voice
 * turn. The activity's field is cleared only if it still holds that same player.
 */
package app.ui;

import android.media.MediaPlayer;

import art.lazying.echomind.MainActivity;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final MainActivity activity;

    public PlayerErrorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        MainActivity activity = this.activity;
        if (activity.mediaPlayer == player) activity.mediaPlayer = null;
        player.release();
        if (!activity.awaitingReply) activity.stopVoiceTurn();
        // Returning true marks the error handled, so Android does not also call the completion
        // listener.
        return true;
    }
}
