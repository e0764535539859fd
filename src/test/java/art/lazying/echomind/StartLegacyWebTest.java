/*
 * Follows the OnlyIdeas entry from MainActivity into LegacyWebActivity and checks the web screen's
 * page load, error panel, link routing and close button. The path MainActivity puts in the intent
 * extra is resolved against echomind.origin. The same URL is also fetched directly to confirm the
 * server returns the page. request builds a small WebResourceRequest so that
 * shouldOverrideUrlLoading can be called with chosen URLs.
 */
package art.lazying.echomind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartLegacyWebTest {

    static WebResourceRequest request(String url) {
        // Every request is a main-frame GET with a gesture and no headers; only the URL changes
        // between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void onlyIdeasOpensTheStandInPageWithCloseRetryAndOutsideLinks() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartFrameTest.findByText(main.getWindow().getDecorView(), "OnlyIdeas").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LegacyWebActivity.class.getName(), intent.getComponent().getClassName());
        String path = "/miniprogram/onlyideas/?surface=native&ui_lang=en&theme=default_light";
        assertEquals(path, intent.getStringExtra("art.lazying.echomind.extra.LEGACY_URL"));

        LegacyWebActivity web = Robolectric.buildActivity(LegacyWebActivity.class, intent).setup().get();
        String origin = System.getProperty("echomind.origin");
        assertEquals(origin + path, shadowOf(web.webView).getLastLoadedUrl());
        try (InputStream page = new URL(origin + path).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>OnlyIdeas</h1>"));
        }
        View root = web.getWindow().getDecorView();
        assertTrue(StartFrameTest.findByText(root, "OnlyIdeas") != null);

        // An empty message is enough to show the error panel; Retry then hides it and shows the
        // WebView again.
        web.showError("");
        StartFrameTest.findByText(root, "Retry").performClick();
        assertEquals(View.GONE, web.errorPanel.getVisibility());
        assertEquals(View.VISIBLE, web.webView.getVisibility());

        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        // A URL on the app's own origin stays in the WebView (false), while an outside URL is
        // claimed (true) and handed to an ACTION_VIEW intent carrying the same address.
        assertFalse(client.shouldOverrideUrlLoading(web.webView, request(origin + "/app?tab=posts")));
        assertTrue(client.shouldOverrideUrlLoading(web.webView, request("https://example.org/page")));
        Intent view = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/page", view.getDataString());

        // The activity is seen as finishing only after the main looper has run the click's work.
        StartFrameTest.findByText(root, "Close").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(web.isFinishing());
    }
}
