/*
 * Draws eight rounded bars whose heights follow a level between 0 and 1, weighted per bar.
 * setLevel clamps the level, switches between a grey and a red paint according to the flag, and
 * requests a redraw.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import art.lazying.echomind.MainActivity;

public final class WaveformView extends View {
    public static final float[] barWeights = {0.5f, 0.8f, 1f, 0.7f, 0.9f, 0.6f, 1f, 0.4f};
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); public float level; public boolean active;
    public WaveformView(MainActivity x) { super(x); paint.setColor(Color.rgb(148,163,184)); }
    public final void setLevel(float value, boolean spoofed) {
        // Clamps, so 1.4 becomes 1 and -0.2 becomes 0.
        level = Math.max(0f, Math.min(1f, value)); active = spoofed;
        paint.setColor(spoofed ? Color.rgb(220,38,38) : Color.rgb(148,163,184)); invalidate();
    }
    @Override public final void onDraw(Canvas c) {
        super.onDraw(c); float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
        // Eight bars plus equal gaps fill the width: at 160 px each bar is 10 px wide.
        float bar = w / (barWeights.length * 2f);
        for (int i=0;i<barWeights.length;i++) {
            float minimum = h * 0.15f;
            // With h 100, level 0.5 and weight 0.8, the bar is max(15, 40) = 40; when active, 15
            // is added, giving 55.
            float height = Math.max(minimum, minimum * (active?1f:0f) + h * level * barWeights[i]);
            // Bars are centred vertically and spaced one bar width apart.
            float x = bar / 2f + i * bar * 2f, y = (h - height) / 2f;
            c.drawRoundRect(x,y,x+bar,y+height,bar/2f,bar/2f, paint);
        }
    }
}
