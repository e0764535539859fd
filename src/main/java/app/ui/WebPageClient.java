/*
 * Routes WebView events for three screens chosen by kind: 0 for LegacyWebActivity, 1 for the
 * discussion renderer and any other value for the reader renderer. URL loading decides which links
 * stay in the WebView and which go to another activity, to openLink or to an outside app. When a
 * page finishes, the handler either reveals the legacy view or marks the bundled renderer page
 * ready and renders into it. Main-frame load errors become a message on the owning screen, and
 * only the legacy kind handles a crashed renderer itself.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import art.lazying.echomind.LegacyWebActivity;
import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;
import art.lazying.echomind.OnlyIdeasReaderActivity;

public final class WebPageClient extends WebViewClient {
    public final int kind;
    public final Activity activity;

    public WebPageClient(Activity receiver, int kind) {
        super();
        this.kind = kind;
        this.activity = receiver;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (kind) {
            case 0:
                LegacyWebActivity receiver = (LegacyWebActivity) activity;
                Uri target = request.getUrl();
                // On an allowed host only the exact legacy path is intercepted and opened as
                // OnlyIdeasActivity with true returned; any other allowed path returns false and
                // loads in the WebView.
                if (ServerConfig.hostConfig.isAllowedUri(target)) {
                    String path = target.getPath();
                    boolean handled = true;
                    if ("/miniprogram/onlyideas/legacy/".equals(path)) {
                        Intent intent = new Intent(receiver, OnlyIdeasActivity.class);
                        receiver.startActivity(intent);
                    } else {
                        handled = false;
                    }
                    return handled;
                }
                try {
                    // Links to hosts that are not allowed open in an outside app;
                    // ActivityNotFoundException is a RuntimeException, so having no handler shows
                    // an error, and true is returned either way, so the WebView never loads them.
                    Intent intent = new Intent(Intent.ACTION_VIEW, target);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    receiver.startActivity(intent);
                } catch (RuntimeException e) {
                    receiver.showError("No app can open this link.");
                }
                return true;
            case 1:
                Uri chatUrl = request == null ? null : request.getUrl();
                // Only the exact bundled chat page loads in place; any other URL goes to openLink
                // and is blocked, and a null request or URL returns true without opening anything.
                boolean chatAsset = chatUrl != null
                        && "file".equalsIgnoreCase(chatUrl.getScheme())
                        && "file:///android_asset/onlyideas_renderer/chat.html".equals(chatUrl.toString());
                if (!chatAsset && chatUrl != null) {
                    ((OnlyIdeasDiscussionActivity) activity).openLink(chatUrl.toString());
                }
                return !chatAsset;
            default:
                // Only the exact bundled reader page loads in place; other URLs go to openLink.
                Uri url = request == null ? null : request.getUrl();
                boolean localAsset = url != null
                        && "file".equalsIgnoreCase(url.getScheme())
                        && "file:///android_asset/onlyideas_renderer/reader.html".equals(url.toString());
                // A null request or URL opens nothing but still returns true, which blocks the
                // load.
                if (!localAsset && url != null) {
                    ((OnlyIdeasReaderActivity) activity).openLink(url.toString());
                }
                return !localAsset;
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        switch (kind) {
            case 0:
                LegacyWebActivity receiver = (LegacyWebActivity) activity;
                // The WebView is shown only while the error panel is hidden, so a page finishing
                // after an error does not cover it; nothing happens if either view is null.
                if (receiver.webView != null && receiver.errorPanel != null) {
                    if (receiver.errorPanel.getVisibility() != View.VISIBLE) {
                        receiver.webView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 1:
                OnlyIdeasDiscussionActivity chat = (OnlyIdeasDiscussionActivity) activity;
                // Only the chat page's own finish marks it ready and starts rendering; other URLs
                // are ignored.
                if ("file:///android_asset/onlyideas_renderer/chat.html".equals(url)) {
                    chat.chatReady = true;
                    chat.renderChat();
                }
                break;
            default:
                OnlyIdeasReaderActivity reader = (OnlyIdeasReaderActivity) activity;
                // Same readiness rule as above, for the reader page.
                if ("file:///android_asset/onlyideas_renderer/reader.html".equals(url)) {
                    reader.readerReady = true;
                    reader.renderReader();
                }
                break;
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (kind) {
            case 0:
                // Errors for subresources or a null request are ignored; a null error object falls
                // back to a generic message.
                if (request != null) {
                    if (request.isForMainFrame()) {
                        LegacyWebActivity receiver = (LegacyWebActivity) activity;
                        String message = error == null ? "Page load failed." : String.valueOf(error.getDescription());
                        receiver.showError(message);
                    }
                }
                break;
            case 1:
                // A main-frame failure here means the bundled renderer page itself did not load,
                // and it is passed to setStatus with true.
                if (request != null) {
                    if (request.isForMainFrame()) {
                        ((OnlyIdeasDiscussionActivity) activity).setStatus("The local discussion renderer could not be opened.", true);
                    }
                }
                break;
            default:
                if (request != null) {
                    if (request.isForMainFrame()) {
                        ((OnlyIdeasReaderActivity) activity).setStatus("The local paper renderer could not be opened.", true);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (kind) {
            case 0:
                // Returning true tells WebView the crash was handled, so the app keeps running;
                // the dead WebView is released first because it cannot be used again.
                LegacyWebActivity receiver = (LegacyWebActivity) activity;
                receiver.releaseWebView();
                receiver.showError("Legacy web renderer stopped. Close and reopen the fallback to start a fresh web surface.");
                return true;
            default:
                // Other kinds use the default handling, which returns false, and WebView then ends
                // the app process.
                return super.onRenderProcessGone(view, detail);
        }
    }
}
