/*
 * Applies each animated value to a view according to kind. Kind 0 sets a PulseView's phase from a
 * Float and redraws it, and any other kind sets a Button's top margin from an Integer.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public final class ViewAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final View target;

    public ViewAnimationUpdater(View target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
                case 0: {
                    PulseView pulse = (PulseView) target;
                    // The animator must produce Floats for kind 0 and Integers otherwise, or the
                    // cast throws ClassCastException.
                    pulse.phase = (Float) animation.getAnimatedValue();
                    pulse.invalidate();
                    break;
                }
                default: {
                    Button button = (Button) target;
                    // Only FrameLayout params are changed; setLayoutParams is called again so the
                    // new margin triggers a layout pass.
                    if (button.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();
                        layoutParams.topMargin = (Integer) animation.getAnimatedValue();
                        button.setLayoutParams(layoutParams);
                    }
                    break;
                }
            }
    }
}
