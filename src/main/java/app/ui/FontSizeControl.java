/*
 * Builds a labelled seek bar for picking a font scale between a minimum and a maximum in steps of
 * 0.05, with a preview text that shows the chosen scale, such as 1.00x.
 */
package app.ui;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import java.util.Locale;

public final class FontSizeControl {
  public final float minSize;
  public final float maxSize;
  public final SeekBar seekBar;
  public final LinearLayout root;
  public final TextView preview;

  public FontSizeControl(MainActivity activity, String label,
      float selectedScale, float minimumScale, float maximumScale) {
    this.minSize = minimumScale;
    this.maxSize = maximumScale;
    this.root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);

    LinearLayout header = new LinearLayout(activity);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);

    int mutedColor = activity.mutedColor;
    androidx.activity.SharedHelpers.addWeighted(0, -2, 1.0F, header, activity.createStyledTextView(label, 12, mutedColor, false));
    preview = activity.createStyledTextView("", 12, activity.accentColor, true);
    header.addView(preview);
    root.addView(header);

    seekBar = new SeekBar(activity);
    // The bar has one position per 0.05 step, with at least one. A range of 0.8 to 1.4 gives
    // round(0.6 / 0.05) = 12 steps.
    seekBar.setMax(Math.max(1, Math.round((maximumScale - minimumScale) / 0.05F)));
    seekBar.setContentDescription(label.concat(" font size"));
    seekBar.setOnSeekBarChangeListener(new SeekBarListener(0, this));
    root.addView(seekBar, new LinearLayout.LayoutParams(-1, activity.dp(36)));
    // preview must already exist at this point, because setFontSize writes to it.
    setFontSize(selectedScale);
  }

  public final void setFontSize(float scale) {
    scale = Math.min(this.maxSize, scale);
    // The scale is clamped into the range and snapped to the nearest step. With a minimum of 0.8,
    // a scale of 1.0 gives progress 4, and getScale reads back 0.8 + 4 × 0.05 = 1.00.
    int progress = Math.round((Math.max(this.minSize, scale) - this.minSize) / 0.05F);
    this.seekBar.setProgress(progress);
    // The preview is formatted from the snapped value with the US locale, so its decimal separator
    // is always a dot.
    String text = String.format(Locale.US, "%.2fx", Float.valueOf(getScale()));
    this.preview.setText(text);
  }

  public final float getScale() {
    return this.minSize + (this.seekBar.getProgress() * 0.05F);
  }
}
