/*
 * Replacement span that draws a base run of text with a smaller annotation string centered above
 * it. getSize reserves the width of the wider of the two plus horizontal padding on each side, and
 * raises ascent and top so the line has room for the annotation. draw then centers both strings
 * inside that same width. Both methods build the annotation paint the same way, so the measured
 * and drawn sizes agree.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class FuriganaSpan extends ReplacementSpan {
   public final String text;
   public final int color;
   public final float scale;
   public final float horizontalPadding;
   public final float verticalPadding;

   /**
    * The padding factor is 2.25 for normalized chinese, cantonese or korean and 1.75 otherwise.
    * For example, basePadding 2 gives horizontal 3.5 (or 4.5) and vertical 1.0, with floors of 1
    * and 0.5.
    */
   public FuriganaSpan(float scale, float basePadding, int color, String text, String language) {
      this.text = text;
      this.color = color;
      this.scale = scale;
      String normalized = MarkupTextFormatter.normalizeLanguage(language);
      float factor;
      if (!"chinese".equals(normalized) && !"cantonese".equals(normalized) && !"korean".equals(normalized)) {
         factor = 1.75F;
      } else {
         factor = 2.25F;
      }

      this.horizontalPadding = Math.max(1.0F, basePadding * factor);
      this.verticalPadding = Math.max(0.5F, basePadding * 0.5F);
   }

   @Override
   public final void draw(Canvas canvas, CharSequence sequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
      float baseWidth = paint.measureText(sequence, start, end);
      Paint rubyPaint = new Paint(paint);
      // The annotation size is the base size times scale, with a minimum of 8; a 40px base with
      // scale 0.5 gives 20px.
      rubyPaint.setTextSize(Math.max(8.0F, paint.getTextSize() * this.scale));
      rubyPaint.setColor(this.color);
      float rubyWidth = rubyPaint.measureText(this.text);
      float width = Math.max(baseWidth, rubyWidth);
      float totalWidth = this.horizontalPadding * 2.0F + width;
      canvas.drawText(sequence, start, end, x + (totalWidth - baseWidth) / 2.0F, (float)y, paint);
      float rubyX = x + (totalWidth - rubyWidth) / 2.0F;
      float ascent = paint.ascent();
      // ascent is negative, so y + ascent is the top of the base glyphs; the annotation baseline
      // sits verticalPadding plus its own descent above that point.
      float rubyBase = (float)y + ascent;
      canvas.drawText(this.text, rubyX, rubyBase - this.verticalPadding - rubyPaint.descent(), rubyPaint);
   }

   @Override
   public final int getSize(Paint paint, CharSequence sequence, int start, int end, Paint.FontMetricsInt metrics) {
      float baseWidth = paint.measureText(sequence, start, end);
      Paint rubyPaint = new Paint(paint);
      rubyPaint.setTextSize(Math.max(8.0F, paint.getTextSize() * this.scale));
      rubyPaint.setColor(this.color);
      float rubyWidth = rubyPaint.measureText(this.text);
      if (metrics != null) {
         Paint.FontMetricsInt baseMetrics = paint.getFontMetricsInt();
         Paint.FontMetricsInt rubyMetrics = rubyPaint.getFontMetricsInt();
         int gap = Math.max(1, Math.round(this.verticalPadding));
         int rubyHeight = rubyMetrics.descent - rubyMetrics.ascent;
         // Ascent grows upward by the annotation height plus a gap of at least 1px, and top takes
         // the smaller of the raised base top and this ascent.
         int ascent = baseMetrics.ascent - rubyHeight - gap;
         metrics.ascent = ascent;
         metrics.top = Math.min(baseMetrics.top - rubyHeight - gap, ascent);
         metrics.descent = baseMetrics.descent;
         metrics.bottom = baseMetrics.bottom;
         metrics.leading = baseMetrics.leading;
      }

      // The width is rounded and is never below 1.
      return Math.max(1, Math.round(Math.max(baseWidth, rubyWidth) + this.horizontalPadding * 2.0F));
   }
}
