/*
 * Routes a tap on an audio control to MainActivity.togglePlayback, passing the button and the
 * audio source string fixed at construction. The kind code decides which guard runs first. Kinds 0
 * and 2 pass straight through. Kind 1 stops with a toast when the string is empty. Any other kind
 * stops with a toast when the string is null or only whitespace.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class AudioClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Any value other than 0, 1 or 2 falls to the default branch,
     * which checks for a missing post URL.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * Audio source handed unchanged to togglePlayback; the kind decides whether it is checked
     * first.
     */
    public final String text;
    public final IconButton target;

    public AudioClickListener(MainActivity activity, String text, IconButton target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        IconButton target = this.target;
        String text = this.text;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    int inkColor = MainActivity.INK_COLOR;
                    activity.togglePlayback(target, text);
                    return;
                }
            case 1:
                {
                    int inkColor = MainActivity.INK_COLOR;
                    // Kind 1 tests only for an empty string, so a recording whose path was cleared
                    // shows the toast instead of starting playback.
                    if (text.isEmpty()) {
                        Toast.makeText(activity, "Recorded audio is no longer available.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    activity.togglePlayback(target, text);
                    return;
                }
            case 2:
                {
                    int inkColor = MainActivity.INK_COLOR;
                    activity.togglePlayback(target, text);
                    return;
                }
            default:
                {
                    int inkColor = MainActivity.INK_COLOR;
                    // The blank check trims first, so a value of "  " counts as missing and shows
                    // the toast.
                    if (text == null || text.trim().isEmpty()) {
                        Toast.makeText(activity, "Post audio URL is missing.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    activity.togglePlayback(target, text);
                    return;
                }
        }
    }
}
