package app.ui;

import android.view.MotionEvent;
import android.view.View;

import art.lazying.echomind.MainActivity;

// Keeps the parent from intercepting touches on the view until the gesture ends or is cancelled.
public final class ParentTouchInterceptor implements View.OnTouchListener {

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // This is requested on every event so it holds for the whole gesture. Returning false
        // leaves the event for the view's own handling.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        // 1 and 3 are ACTION_UP and ACTION_CANCEL.
        if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return false;
    }
}
