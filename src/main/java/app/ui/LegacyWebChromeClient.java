/*
 * Mirrors page-load progress from the web view onto the activity's progress bar, hiding the bar
 * once progress reaches 100 and showing it at any lower value.
 */
package app.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import art.lazying.echomind.LegacyWebActivity;

public final class LegacyWebChromeClient extends WebChromeClient {
    public final LegacyWebActivity activity;

    public LegacyWebChromeClient(LegacyWebActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        LegacyWebActivity activity = this.activity;
        activity.progressBar.setProgress(progress);
        activity.progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
    }
}
