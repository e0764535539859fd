/*
 * Runnable that scrolls a container toward a target view. Mode 0 scrolls scrollView by the
 * on-screen distance to the target; mode 1 scrolls chatScroll, and the other modes scroll
 * scrollView, to the target's top offset.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

/** Scrolls the container selected by mode so that the target view is visible. */
public final class ScrollToViewRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final View target;

    public ScrollToViewRunnable(MainActivity activity, View target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                onTopScroll();
                break;
            case 1:
                // getTop is relative to the view's direct parent, so target must sit directly in
                // the scroll content. The scroll leaves an 8 dp margin above the target and is
                // clamped at 0.
                activity.chatScroll.smoothScrollTo(0, Math.max(0, target.getTop() - activity.dp(8)));
                break;
            default:
                activity.scrollView.smoothScrollTo(0, Math.max(0, target.getTop() - activity.dp(8)));
                break;
        }
    }

    private void onTopScroll() {
        int contentLocation[] = new int[2];
        int scrollLocation[] = new int[2];
        target.getLocationOnScreen(contentLocation);
        activity.scrollView.getLocationOnScreen(scrollLocation);
        // Example: with the target at screen y 900, the scroll view at 200 and dp(16) returning
        // 48, the view scrolls 652 px down; a negative delta scrolls up.
        int delta = contentLocation[1] - scrollLocation[1] - activity.dp(16);
        activity.scrollView.smoothScrollBy(0, delta);
    }
}
