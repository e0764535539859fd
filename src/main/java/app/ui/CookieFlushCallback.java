/*
 * Flushes the CookieManager once the callback fires, then calls clear on the CacheClearer if one
 * was given.
 */
package app.ui;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

public final class CookieFlushCallback implements ValueCallback {

    public final CookieManager cookieManager;
    public final CacheClearer listener;

    public CookieFlushCallback(CookieManager cookieManager, CacheClearer listener) {
        this.cookieManager = cookieManager;
        this.listener = listener;
    }

    @Override
    public final void onReceiveValue(Object value) {
        Boolean flushed = (Boolean) value;
        try {
            // Swallowing the RuntimeException here means the listener below is still called after
            // a failed flush.
            this.cookieManager.flush();
        } catch (RuntimeException flushFailure) {
            // Flush failures are ignored.
        }
        CacheClearer listener = this.listener;
        if (listener != null) {
            listener.clear();
        }
    }
}
