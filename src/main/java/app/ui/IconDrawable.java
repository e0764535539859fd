/*
 * Draws one of a set of line icons defined on a 24 by 24 unit grid, scaled to fit whatever bounds
 * it is given. The constructor fixes the icon type, one color shared by a round-capped stroke
 * paint and a fill paint, and whether certain closed shapes are solid. draw maps the type through
 * LocaleSource.IconIndex.switchIndex to a case in drawIcon, and unmatched values fall to a default
 * circle-and-line figure. Helper methods draw figures reused across cases. setAlpha and
 * setColorFilter always change both paints together, so stroke and fill stay matched.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.state.LocaleSource;

public final class IconDrawable extends Drawable {
    public final int iconType;
    /**
     * Chooses fill over stroke for the closed outlines in cases 11, 13, 14, 17 and 18; other cases
     * ignore it.
     */
    public final boolean filled;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Clamped copy of the last setAlpha value, returned by getAlpha; 255 until setAlpha is called.
     */
    public int alpha = 255;

    public IconDrawable(int iconType, int color, boolean filled) {
        // Zero is treated as type 34, so the field never holds zero.
        this.iconType = iconType == 0 ? 34 : iconType;
        this.filled = filled;
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Width is in grid units because the canvas is scaled before drawing. A 48 px square
        // strokes 3.6 px wide, and a 24 px square strokes 1.8 px.
        strokePaint.setStrokeWidth(1.8f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override public void draw(Canvas canvas) {
        Rect r = getBounds();
        // Zero-width or zero-height bounds would give a zero scale, so nothing is drawn.
        if (r.isEmpty()) return;
        // Icons are drawn on a 24x24 grid, centred and scaled to the largest square in the bounds.
        float size = Math.min(r.width(), r.height());
        // Example: bounds 100 by 60 at the origin give size 60, left 20, top 0 and scale 2.5. The
        // grid then spans x 20 to 80 and the full height.
        float left = r.left + (r.width() - size) / 2f;
        float top = r.top + (r.height() - size) / 2f;
        // save and restore bracket the translate and scale, so the caller's canvas matrix is
        // unchanged afterwards.
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(size / 24f, size / 24f);
        Paint fill = fillPaint;
        Paint stroke = strokePaint;
        // The case number in drawIcon comes from this mapping, not straight from iconType.
        int icon = LocaleSource.IconIndex.switchIndex(iconType);
        drawIcon(icon, canvas, stroke, fill);
        canvas.restore();
    }

    /**
     * Each case uses only grid coordinates. Arcs take degrees measured clockwise from the positive
     * x-axis, so a sweep from 0 to 180 is the lower half. The anonymous Path subclasses build
     * their geometry in an instance initializer, so each draw allocates new paths.
     */
    private void drawIcon(int icon, Canvas canvas, Paint stroke, Paint fill) {
        switch (icon) {
            case 0:
                canvas.drawPath(new Path() {{ moveTo(3.5f, 10.5f); lineTo(12f, 3.5f); lineTo(20.5f, 10.5f); }}, stroke);
                canvas.drawPath(new Path() {{ moveTo(5.5f, 9.5f); lineTo(5.5f, 20.5f); lineTo(18.5f, 20.5f); lineTo(18.5f, 9.5f); }}, stroke);
                canvas.drawRoundRect(new RectF(10f, 14f, 14f, 20.5f), .8f, .8f, stroke);
                break;
            case 1:
                canvas.drawRoundRect(new RectF(3f, 4f, 21f, 17.5f), 4f, 4f, stroke);
                canvas.drawPath(new Path() {{ moveTo(8.2f, 17.3f); lineTo(6.2f, 21f); lineTo(12.3f, 17.5f); }}, stroke);
                canvas.drawCircle(8f, 10.7f, .9f, fill);
                canvas.drawCircle(12f, 10.7f, .9f, fill);
                canvas.drawCircle(16f, 10.7f, .9f, fill);
                break;
            case 2:
                drawUsers(canvas, false);
                break;
            case 3:
                drawUsers(canvas, true);
                break;
            case 4:
                canvas.drawLine(4f, 6.5f, 20f, 6.5f, stroke); canvas.drawLine(4f, 12f, 20f, 12f, stroke); canvas.drawLine(4f, 17.5f, 20f, 17.5f, stroke);
                canvas.drawCircle(9f, 6.5f, 2f, fill); canvas.drawCircle(15f, 12f, 2f, fill); canvas.drawCircle(7f, 17.5f, 2f, fill);
                break;
            case 5:
                canvas.drawCircle(12f, 12f, 9f, stroke);
                canvas.drawOval(new RectF(7.5f, 3f, 16.5f, 21f), stroke);
                canvas.drawLine(3f, 12f, 21f, 12f, stroke);
                // Two 150-degree arcs, 195 to 345 and 15 to 165, trace the top and bottom of a
                // flattened ellipse inside the circle. Each leaves 15 degrees open at both ends.
                canvas.drawArc(new RectF(4f, 6.5f, 20f, 17.5f), 195f, 150f, false, stroke);
                canvas.drawArc(new RectF(4f, 6.5f, 20f, 17.5f), 15f, 150f, false, stroke);
                break;
            case 6:
                canvas.drawPath(new Path() {{
                    moveTo(6f, 16.5f); cubicTo(7.2f, 15f, 7.5f, 13.2f, 7.5f, 10.5f); cubicTo(7.5f, 7.2f, 9.3f, 5f, 12f, 5f); cubicTo(14.7f, 5f, 16.5f, 7.2f, 16.5f, 10.5f); cubicTo(16.5f, 13.2f, 16.8f, 15f, 18f, 16.5f); close();
                }}, stroke);
                canvas.drawArc(new RectF(9.5f, 17f, 14.5f, 21f), 0f, 180f, false, stroke);
                break;
            case 7:
                canvas.drawRoundRect(new RectF(3f, 4f, 21f, 20f), 2.5f, 2.5f, stroke);
                canvas.drawCircle(8f, 9f, 1.8f, stroke);
                Path landscape = new Path(); landscape.moveTo(4.5f, 18f); landscape.lineTo(9.3f, 13f); landscape.lineTo(12.2f, 16f); landscape.lineTo(15.2f, 12.5f); landscape.lineTo(20f, 18f);
                canvas.drawPath(landscape, stroke);
                break;
            case 8:
                canvas.drawRoundRect(new RectF(9f, 3f, 15f, 14.5f), 3f, 3f, stroke);
                canvas.drawArc(new RectF(6f, 8f, 18f, 19f), 0f, 180f, false, stroke);
                canvas.drawLine(12f, 19f, 12f, 22f, stroke); canvas.drawLine(8.5f, 22f, 15.5f, 22f, stroke);
                break;
            case 9:
                canvas.drawLine(4f, 10f, 4f, 14f, stroke); canvas.drawLine(8f, 7f, 8f, 17f, stroke); canvas.drawLine(12f, 4f, 12f, 20f, stroke);
                canvas.drawLine(16f, 7f, 16f, 17f, stroke); canvas.drawLine(20f, 10f, 20f, 14f, stroke);
                break;
            case 10:
                canvas.drawLine(4f, 6f, 20f, 6f, stroke); canvas.drawLine(4f, 12f, 20f, 12f, stroke); canvas.drawLine(4f, 18f, 20f, 18f, stroke);
                canvas.drawCircle(8f, 6f, 2f, stroke); canvas.drawCircle(16f, 12f, 2f, stroke); canvas.drawCircle(11f, 18f, 2f, stroke);
                break;
            case 11:
                // The closed outline is filled or stroked according to the flag. A line from its
                // inner point at 7.2, 12 to 20, 12 is then always drawn with the stroke paint.
                Path send = new Path(); send.moveTo(3.5f, 4.5f); send.lineTo(21f, 12f); send.lineTo(3.5f, 19.5f); send.lineTo(7.2f, 12f); send.close(); if (filled) canvas.drawPath(send, fill); else canvas.drawPath(send, stroke); canvas.drawLine(7.2f, 12f, 20f, 12f, stroke);
                break;
            case 12:
                canvas.drawCircle(6f, 12f, 1.6f, fill);
                canvas.drawCircle(12f, 12f, 1.6f, fill);
                canvas.drawCircle(18f, 12f, 1.6f, fill);
                break;
            case 13:
                canvas.drawPath(new Path() {{ moveTo(12f, 20.5f); cubicTo(9.8f, 18.5f, 4f, 14.2f, 4f, 9.3f); cubicTo(4f, 6.2f, 6.2f, 4.2f, 9f, 4.2f); cubicTo(10.4f, 4.2f, 11.5f, 4.9f, 12f, 6f); cubicTo(12.5f, 4.9f, 13.6f, 4.2f, 15f, 4.2f); cubicTo(17.8f, 4.2f, 20f, 6.2f, 20f, 9.3f); cubicTo(20f, 14.2f, 14.2f, 18.5f, 12f, 20.5f); close(); }}, filled ? fill : stroke);
                break;
            case 14:
                canvas.drawPath(new Path() {{
                    // Ten vertices alternate between outer radius 9 and inner radius 4.2, stepping
                    // 36 degrees from straight up. For i = 0 the vertex is 12, 3; for i = 1, at
                    // minus 54 degrees, it is about 14.47, 8.60. close returns to the top vertex,
                    // giving five outer tips.
                    for (int i = 0; i < 10; i++) { double a = -Math.PI / 2 + i * Math.PI / 5; float r = i % 2 == 0 ? 9f : 4.2f; float x = 12f + (float) Math.cos(a) * r, y = 12f + (float) Math.sin(a) * r; if (i == 0) moveTo(x, y); else lineTo(x, y); }
                    close();
                }}, filled ? fill : stroke);
                break;
            case 15:
                canvas.drawLine(7f, 17f, 18f, 6f, stroke); canvas.drawLine(11f, 6f, 18f, 6f, stroke); canvas.drawLine(18f, 6f, 18f, 13f, stroke);
                canvas.drawPath(new Path() {{ moveTo(5f, 10f); lineTo(5f, 20f); lineTo(19f, 20f); lineTo(19f, 16f); }}, stroke);
                break;
            case 16:
                Path forward = new Path(); forward.moveTo(5f, 7f); forward.lineTo(11f, 7f); forward.lineTo(11f, 4f); forward.lineTo(19f, 10f); forward.lineTo(11f, 16f); forward.lineTo(11f, 13f); forward.lineTo(8f, 13f); forward.cubicTo(5.5f, 13f, 4f, 15f, 4f, 19f);
                canvas.drawPath(forward, stroke);
                break;
            case 17:
                Path speaker = new Path(); speaker.moveTo(4f, 10f); speaker.lineTo(8f, 10f); speaker.lineTo(13f, 6f); speaker.lineTo(13f, 18f); speaker.lineTo(8f, 14f); speaker.lineTo(4f, 14f); speaker.close();
                canvas.drawPath(speaker, filled ? fill : stroke);
                canvas.drawArc(new RectF(12f, 8f, 19f, 16f), -55f, 110f, false, stroke);
                canvas.drawArc(new RectF(11f, 5f, 23f, 19f), -50f, 100f, false, stroke);
                break;
            case 18:
                Path play = new Path(); play.moveTo(8f, 5f); play.lineTo(19f, 12f); play.lineTo(8f, 19f); play.close();
                canvas.drawPath(play, filled ? fill : stroke);
                break;
            case 19:
                canvas.drawRoundRect(new RectF(7f, 5f, 10f, 19f), 1f, 1f, fill);
                canvas.drawRoundRect(new RectF(14f, 5f, 17f, 19f), 1f, 1f, fill);
                break;
            case 20:
                // A 285-degree sweep starting at 35 ends at 320 degrees, near 18.1, 6.9. That
                // leaves a gap on the right, and the three-point path below is drawn next to the
                // arc's end.
                canvas.drawArc(new RectF(4f, 4f, 20f, 20f), 35f, 285f, false, stroke);
                canvas.drawPath(new Path() {{ moveTo(17.5f, 3.8f); lineTo(20.5f, 5.5f); lineTo(18.2f, 8.2f); }}, stroke);
                break;
            case 21:
                canvas.drawLine(19f, 12f, 5f, 12f, stroke); canvas.drawLine(5f, 12f, 11f, 6f, stroke); canvas.drawLine(5f, 12f, 11f, 18f, stroke);
                break;
            case 22:
                drawUserCheck(canvas, false);
                break;
            case 23:
                drawUserCheck(canvas, true);
                break;
            case 24:
                drawSquareIcon(canvas, 3f, 3f);
                drawSquareIcon(canvas, 15f, 3f);
                drawSquareIcon(canvas, 3f, 15f);
                // The three filled rectangles occupy the lower-right area left open by the three
                // framed squares from drawSquareIcon.
                canvas.drawRect(new RectF(15f, 15f, 18f, 18f), fill); canvas.drawRect(new RectF(19f, 15f, 21f, 21f), fill); canvas.drawRect(new RectF(14f, 20f, 17f, 22f), fill);
                break;
            case 25:
                canvas.drawLine(12f, 4.5f, 12f, 19.5f, stroke); canvas.drawLine(4.5f, 12f, 19.5f, 12f, stroke);
                break;
            case 26:
                canvas.drawRoundRect(new RectF(6f, 6f, 18f, 18f), 2f, 2f, fill);
                break;
            case 27:
                canvas.drawRoundRect(new RectF(6.5f, 7f, 17.5f, 21f), 2f, 2f, stroke);
                canvas.drawLine(4.5f, 7f, 19.5f, 7f, stroke); canvas.drawLine(9f, 4f, 15f, 4f, stroke); canvas.drawLine(10f, 10f, 10f, 18f, stroke); canvas.drawLine(14f, 10f, 14f, 18f, stroke);
                break;
            case 28:
                canvas.drawCircle(12f, 12f, 9f, stroke);
                canvas.drawCircle(9f, 9.5f, 1f, fill); canvas.drawCircle(15f, 9.5f, 1f, fill);
                canvas.drawArc(new RectF(7f, 10f, 17f, 18f), 20f, 140f, false, stroke);
                break;
            case 29:
                Path check = new Path(); check.moveTo(4.5f, 12.5f); check.lineTo(9.5f, 17.5f); check.lineTo(19.5f, 6.5f);
                canvas.drawPath(check, stroke);
                break;
            case 30:
                canvas.drawLine(12f, 4f, 12f, 19f, stroke); canvas.drawLine(6f, 13f, 12f, 19f, stroke); canvas.drawLine(12f, 19f, 18f, 13f, stroke);
                break;
            case 31:
                canvas.drawLine(8f, 5f, 15f, 12f, stroke); canvas.drawLine(15f, 12f, 8f, 19f, stroke);
                break;
            case 32:
                // The outline is closed back to its start at 7, 8. The crossing pair of lines and
                // the two dots are then drawn inside it.
                Path infinity = new Path(); infinity.moveTo(7f, 8f); infinity.cubicTo(4.5f, 8f, 3f, 13f, 3f, 17f); infinity.cubicTo(3f, 20f, 6f, 21f, 8f, 18f); infinity.lineTo(16f, 18f); infinity.cubicTo(18f, 21f, 21f, 20f, 21f, 17f); infinity.cubicTo(21f, 13f, 19.5f, 8f, 17f, 8f); infinity.close(); canvas.drawPath(infinity, stroke);
                canvas.drawLine(7f, 13f, 11f, 13f, stroke); canvas.drawLine(9f, 11f, 9f, 15f, stroke); canvas.drawCircle(16.5f, 12f, 1f, fill); canvas.drawCircle(18.5f, 14f, 1f, fill);
                break;
            default:
                // Reached for every switchIndex result outside 0 to 32.
                canvas.drawCircle(12f, 12f, 9f, stroke);
                canvas.drawCircle(12f, 7f, 1.1f, fill);
                canvas.drawLine(12f, 11f, 12f, 17f, stroke);
                break;
        }
    }

    /**
     * Draws with the field paints directly rather than the paints passed to drawIcon, which are
     * the same objects. With group true, the main head is centred at x 12 and a smaller head and
     * shoulder arc sit on each side. With false, the main head is at x 9 and one smaller figure
     * sits to its right.
     */
    public void drawUsers(Canvas canvas, boolean group) {
        float x1 = group ? 12f : 9f;
        canvas.drawCircle(x1, 7.5f, 3f, strokePaint);
        Path back = new Path();
        if (group) {
            back.moveTo(5.5f, 20f); back.cubicTo(6f, 15f, 8.3f, 13f, 12f, 13f); back.cubicTo(15.7f, 13f, 18f, 15f, 18.5f, 20f);
            canvas.drawCircle(5f, 9.5f, 2.2f, strokePaint); canvas.drawCircle(19f, 9.5f, 2.2f, strokePaint);
            canvas.drawPath(back, strokePaint);
            canvas.drawArc(new RectF(1.5f, 13f, 8.5f, 21f), 205f, 130f, false, strokePaint);
            canvas.drawArc(new RectF(15.5f, 13f, 22.5f, 21f), 205f, 130f, false, strokePaint);
        } else {
            back.moveTo(3.5f, 20f); back.cubicTo(4f, 15f, 6f, 13f, 9f, 13f); back.cubicTo(12f, 13f, 14f, 15f, 14.5f, 20f);
            canvas.drawPath(back, strokePaint); canvas.drawCircle(17f, 9f, 2.4f, strokePaint); canvas.drawArc(new RectF(13f, 13f, 22f, 21f), 205f, 130f, false, strokePaint);
        }
    }

    /**
     * With success true, a three-point tick path is drawn to the right of the figure. With false,
     * two crossing lines centred at 18.5, 14 form a plus.
     */
    public void drawUserCheck(Canvas canvas, boolean success) {
        canvas.drawCircle(9f, 7.5f, 3f, strokePaint);
        canvas.drawArc(new RectF(3f, 12f, 15f, 22f), 195f, 150f, false, strokePaint);
        if (success) {
            canvas.drawPath(new Path() {{ moveTo(15f, 13f); lineTo(18f, 16f); lineTo(22f, 10f); }}, strokePaint);
        } else {
            canvas.drawLine(18.5f, 10f, 18.5f, 18f, strokePaint);
            canvas.drawLine(14.5f, 14f, 22.5f, 14f, strokePaint);
        }
    }

    /**
     * Draws a 6 by 6 stroked frame with a 2 by 2 filled square inset 2 units on each side. At x 3,
     * y 3 the frame spans 3 to 9 and the filled square 5 to 7.
     */
    public void drawSquareIcon(Canvas canvas, float x, float y) {
        canvas.drawRect(new RectF(x, y, x + 6f, y + 6f), strokePaint);
        canvas.drawRect(new RectF(x + 2f, y + 2f, x + 4f, y + 4f), fillPaint);
    }

    /**
     * Clamps to 0 to 255 before applying, so setAlpha(300) stores 255 and setAlpha(-5) stores 0.
     * invalidateSelf then asks the callback to redraw.
     */
    @Override public void setAlpha(int a) { alpha = Math.max(0, Math.min(255, a)); strokePaint.setAlpha(alpha); fillPaint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { strokePaint.setColorFilter(filter); fillPaint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Always reports translucent, since the icon covers only part of its bounds.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * The intrinsic size matches the 24-unit grid, so at its natural size one unit is one pixel.
     */
    @Override public int getIntrinsicWidth() { return 24; }
    @Override public int getIntrinsicHeight() { return 24; }
    @Override public int getAlpha() { return alpha; }
}
