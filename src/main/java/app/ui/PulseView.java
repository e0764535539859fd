/*
 * Draws a circular badge with a letter label and two rings that grow and fade, driven by a
 * ValueAnimator looping from 0 to 1 every two seconds with linear timing. The animator runs only
 * while the view is attached: it starts on attach and is cancelled on detach. Each update stores
 * the value in phase and invalidates the view, so onDraw repaints with the new phase.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

import art.lazying.echomind.MainActivity;

public final class PulseView extends View {
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The current animator value in the range 0 to 1, read by onDraw.
     */
    public float phase;
    public String label = "E";
    public final ValueAnimator animator;

    public PulseView(MainActivity activity) {
        super(activity);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4);
        ringPaint.setColor(Color.WHITE);
        fillPaint.setColor(Color.argb(40, 255, 255, 255));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(2000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(ignored -> {
            phase = (float) ignored.getAnimatedValue();
            invalidate();
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator.start();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelled before the detach call, so no further update invalidates the view while it is
        // detached.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // The base radius is 52% of the smaller half-size: e.g. a 200x100 view gives cx 100, cy 50
        // and base 26.
        float base = Math.min(cx, cy) * 0.52f;
        for (int i = 0; i < 2; i++) {
            // The second ring is half a cycle behind the first, e.g. phase 0.8 gives t 0.8 and
            // 0.3. Each ring grows from base to 1.7 times base while its alpha falls from 140
            // toward 0.
            float t = (phase + i * 0.5f) % 1.0f;
            ringPaint.setAlpha((int) (140 * (1.0f - t)));
            canvas.drawCircle(cx, cy, base * (1.0f + 0.7f * t), ringPaint);
        }
        canvas.drawCircle(cx, cy, base, fillPaint);
        textPaint.setTextSize(base * 0.9f);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Subtracting half of ascent plus descent centres the glyph vertically on cy, since ascent
        // is negative.
        canvas.drawText(label, cx, cy - (metrics.ascent + metrics.descent) / 2.0f, textPaint);
    }
}
