/*
 * Completion listener that releases the activity's finished MediaPlayer and ends the voice turn
 * unless a reply is still awaited.
 */
package app.ui;

import android.media.MediaPlayer;

import art.lazying.echomind.MainActivity;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MainActivity activity;

    public MediaCompletionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mp) {
        MainActivity activity = this.activity;
        // Only acts when mp is still the activity's current player, so a player that was already
        // replaced does not clear or release the new one.
        if (activity.mediaPlayer == mp) {
            activity.mediaPlayer = null;
            mp.release();
            if (!activity.awaitingReply) {
                activity.stopVoiceTurn();
            }
        }
    }
}
