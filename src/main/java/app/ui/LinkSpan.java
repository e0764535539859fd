/*
 * Clickable span bound to one URL: a tap passes the URL to the activity's external-link opener,
 * and drawing paints the text in the activity's current accent color with an underline.
 */
package app.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import art.lazying.echomind.MainActivity;

/** Underlined span in the accent color that opens its link when tapped. */
public final class LinkSpan extends ClickableSpan {
    public final MainActivity activity;
    public final String url;

    public LinkSpan(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override public final void onClick(View widget) {
        activity.openExternalLink(url);
    }

    @Override public final void updateDrawState(TextPaint textPaint) {
        // super first applies the default link styling; the two lines after it override the color
        // and set the underline.
        super.updateDrawState(textPaint);
        textPaint.setColor(activity.accentColor);
        textPaint.setUnderlineText(true);
    }
}
