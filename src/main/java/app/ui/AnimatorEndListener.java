/*
 * Calls answerChoice(null, false) on the activity when the animator this listener was built with
 * ends and the activity's answered flag is still false.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import art.lazying.echomind.GameActivity;

public final class AnimatorEndListener extends AnimatorListenerAdapter {
    public final GameActivity activity;
    public final ValueAnimator animator;

    public AnimatorEndListener(GameActivity activity, ValueAnimator animator) {
        this.activity = activity;
        this.animator = animator;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        GameActivity activity = this.activity;
        // The identity check ignores end events from any other animator, and the answered check
        // stops a late end event from calling answerChoice again.
        if (!activity.answered && animation == this.animator) {
            activity.answerChoice(null, false);
        }
    }
}
