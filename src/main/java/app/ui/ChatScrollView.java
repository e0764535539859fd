/*
 * Keeps a chat ScrollView pinned to its bottom across resizes. onSizeChanged records in
 * scrollPending whether the old scroll position was at the bottom, and the next onLayout consumes
 * that flag once the child has been laid out for the new size, then scrolls to the new bottom.
 */
package app.ui;

import android.content.Context;
import android.widget.ScrollView;

public final class ChatScrollView extends ScrollView {
    public boolean scrollPending;

    public ChatScrollView(Context sidecarContext) {
        super(sidecarContext);
    }

    /**
     * Returns the largest valid scroll offset: child height plus top and bottom padding minus the
     * viewport height, floored at 0. For example, a 1000 px child with 20 px padding on each side
     * in a 600 px view gives 440.
     */
    public final int computeBottomScroll(int height) {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(0).getHeight() + getPaddingTop() + getPaddingBottom() - height);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.scrollPending) {
            this.scrollPending = false;
            scrollTo(getScrollX(), computeBottomScroll(getHeight()));
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        boolean atBottom;
        // Stay pinned to the bottom across a resize if the view was already there.
        if (oldw > 0 && oldh > 0 && getChildCount() > 0
                && (w != oldw || h != oldh)) {
            // Measured against the old height, and a difference of up to one pixel still counts as
            // the bottom.
            atBottom = Math.abs(getScrollY() - computeBottomScroll(oldh)) <= 1;
        } else {
            atBottom = false;
        }
        this.scrollPending = atBottom;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
