/*
 * Handles a click on a post's speech button by calling playPostTts on the activity with the stored
 * post, label and button. Mode 0 passes false as the last argument, and every other mode passes
 * true.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

public final class ModerationActionListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final IconButton entry;
    public final String label;
    public final Post target;

    public ModerationActionListener(MainActivity activity, Post target, String label, IconButton entry, final int i) {
        this.mode = i;
        this.activity = activity;
        this.target = target;
        this.label = label;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        IconButton iconButton = this.entry;
        String str = this.label;
        Post post = this.target;
        MainActivity mainActivity = this.activity;
        // The boolean passed to playPostTts is the only difference between the branches, so one
        // listener class covers both flag values.
        switch (i) {
            case 0:
                mainActivity.playPostTts(post, str, iconButton, false);
                return;
            default:
                mainActivity.playPostTts(post, str, iconButton, true);
                return;
        }
    }
}
