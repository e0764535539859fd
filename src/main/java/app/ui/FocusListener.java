/*
 * Scrolls when certain views gain focus. Modes 0 and 1 post a MainActivityTask2 (modes 9 and 4) to
 * the message list or the composer layout, to run 120 ms later; any other mode calls
 * scrollTranscriptDown at once. Losing focus does nothing in any mode.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

public final class FocusListener implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public final int mode;

    public FocusListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (mode) {
            case 0:
                // Skipped while the list view is null, so focus gained before the list exists has
                // no effect.
                if (hasFocus && activity.messageListView != null) {
                    activity.messageListView.postDelayed(
                            new MainActivityTask2(activity, 9), 120);
                }
                break;
            case 1:
                // Skipped while the composer layout is null, as in mode 0.
                if (hasFocus && activity.composerLayout != null) {
                    activity.composerLayout.postDelayed(
                            new MainActivityTask2(activity, 4), 120);
                }
                break;
            default:
                if (hasFocus) {
                    activity.scrollTranscriptDown();
                }
                break;
        }
    }
}
