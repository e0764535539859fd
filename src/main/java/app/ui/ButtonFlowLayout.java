/*
 * Lays out buttons left to right in rows, wrapping to a new row when the next button would not fit
 * the content width. The constructor sets each button to show its full label over as many lines as
 * needed, with a 48dp minimum size. onMeasure measures the visible children against the available
 * width and then calls layoutRows, which needs those measured sizes. onLayout calls layoutRows
 * again with the width it was actually given and places each visible child at the offsets it
 * returns. The spacing between buttons and between rows is the same 6dp value that is used as the
 * top padding.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.internal.play_billing.u1_2;

/**
 * A row of buttons that keeps each label whole and wraps buttons onto a new line when the
 * available width runs out.
 */
public final class ButtonFlowLayout extends ViewGroup {
  public final int paddingPx;

  public ButtonFlowLayout(Context context, Button... buttons) {
    super(context);
    // paddingPx serves twice: as the top padding here and as the horizontal and vertical gap in
    // layoutRows.
    paddingPx = dp(6); setPadding(0, paddingPx, 0, 0);
    for (Button button : buttons) {
      // Show the full label and keep a 48dp minimum touch target.
      button.setSingleLine(false); button.setMaxLines(Integer.MAX_VALUE);
      button.setEllipsize(null); button.setMinWidth(dp(48)); button.setMinimumWidth(dp(48));
      button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setPadding(dp(10), dp(6), dp(10), dp(6));
      addView(button, new ButtonFlowLayout.LayoutParams(ButtonFlowLayout.LayoutParams.WRAP_CONTENT,
          ButtonFlowLayout.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * Converts dp to pixels, rounded to the nearest pixel; at a density of 2.625, dp(6) is
   * round(15.75) = 16.
   */
  public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /** Computes the total size and the per-child offsets for the given content width. */
  public final u1_2 layoutRows(int contentWidth) {
    // The offset arrays are indexed by visible child only, so onLayout must skip GONE children in
    // the same order to line up with them.
    int visible = 0;
    for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).getVisibility() != GONE) visible++;
    int[] widths = new int[visible], heights = new int[visible];
    int cursor = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) continue;
      widths[cursor] = child.getMeasuredWidth(); heights[cursor] = child.getMeasuredHeight(); cursor++;
    }
    boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    int availableWidth = Math.max(0, contentWidth), spacing = Math.max(0, paddingPx);
    int[] lefts = new int[widths.length], tops = new int[heights.length];
    int rowStart = 0, rowWidth = 0, rowHeight = 0, totalHeight = 0, totalWidth = 0;
    // The loop runs one step past the last child, with finish set, so that the final row is closed
    // using the same code as the other rows.
    for (int i = 0; i <= widths.length; i++) {
      boolean finish = i == widths.length;
      // A child wider than the whole row is capped to availableWidth here, so a single button
      // never pushes the row width past the limit.
      int childWidth = finish ? 0 : Math.min(availableWidth, Math.max(0, widths[i]));
      // The i > rowStart test means a row always takes at least one child, even if it does not
      // fit, and that nothing is closed when there are no visible children. Example with width
      // 300, spacing 16 and three 120px buttons: 120 fits, then 120 + 16 + 120 = 256 fits, then
      // 256 + 16 + 120 = 392 > 300 closes the row, so the third button starts a new row at left 0.
      if (i > rowStart && (finish || rowWidth + spacing + childWidth > availableWidth)) {
        for (int j = rowStart; j < i; j++) {
          // Each child is centered vertically within the height of its row.
          tops[j] = totalHeight + (rowHeight - heights[j]) / 2;
          // In RTL each offset is mirrored across the row. In the example above, the first row's
          // lefts 0 and 136 become 300 − 0 − 120 = 180 and 300 − 136 − 120 = 44.
          if (rtl) lefts[j] = availableWidth - lefts[j] - Math.min(availableWidth, widths[j]);
        }
        // Spacing is added below every row except the last, so the total height has no trailing
        // gap.
        totalWidth = Math.max(totalWidth, rowWidth); totalHeight += rowHeight + (finish ? 0 : spacing);
        rowStart = i; rowWidth = 0; rowHeight = 0;
      }
      if (finish) continue;
      lefts[i] = rowWidth + (i > rowStart ? spacing : 0); rowWidth = lefts[i] + childWidth;
      rowHeight = Math.max(rowHeight, heights[i]);
    }
    return new u1_2(totalWidth, totalHeight, lefts, tops);
  }

  @Override public final void onMeasure(int widthSpec, int heightSpec) {
    int mode = MeasureSpec.getMode(widthSpec);
    // In UNSPECIFIED mode a fixed bound replaces the spec's size. Otherwise the horizontal padding
    // is subtracted, floored at 0.
    int available = mode == MeasureSpec.UNSPECIFIED ? 536_870_911
        : Math.max(0, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
    // Measuring at AT_MOST the available width with an unspecified height lets long labels wrap
    // into taller buttons instead of growing wider.
    for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).getVisibility() != GONE)
      getChildAt(i).measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    u1_2 metrics = layoutRows(available);
    int width = resolveSize(metrics.a + getPaddingLeft() + getPaddingRight(), widthSpec);
    int height = resolveSize(metrics.b + getPaddingTop() + getPaddingBottom(), heightSpec);
    setMeasuredDimension(width, height);
  }

  @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // The rows are recomputed from the width actually assigned, which can differ from the width
    // used during measuring.
    u1_2 metrics = layoutRows(Math.max(0, right - left - getPaddingLeft() - getPaddingRight()));
    int cursor = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) continue;
      int childLeft = getPaddingLeft() + ((int[]) metrics.c)[cursor];
      int childTop = getPaddingTop() + ((int[]) metrics.d)[cursor];
      child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
      cursor++;
    }
  }
}
