/*
 * Opens a converted paper in OnlyIdeasReaderActivity and checks the reader flow end to end. The
 * Reader card passes the conversion id. The activity loads the bundled reader.html and fetches the
 * conversion record, and once the page finishes it calls renderPaper with the converted text. A
 * "rendered" message through ReaderBridge sets the status counts. Cited links, the PDF button and
 * Discuss each start another activity.
 */
package art.lazying.echomind;

import static art.lazying.echomind.PapersTestSupport.find;
import static art.lazying.echomind.PapersTestSupport.text;
import static art.lazying.echomind.PapersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;
import app.ui.ReaderBridge;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PapersReaderTest {

    @Test
    public void theReaderRendersTheConvertedTextAndOpensThePdfAndTheDiscussion() throws Exception {
        String sessionId = PapersTestSupport.signedIn();
        String paperId = PapersTestSupport.upload(sessionId, PapersTestSupport.pdf());
        String conversionId = PapersTestSupport.convert(sessionId, paperId);
        OnlyIdeasActivity ideas = Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get();
        waitFor(() -> find(ideas.paperListContainer, "Reader") != null);
        find(ideas.paperListContainer, "Reader").performClick();
        Intent open = shadowOf(ideas).getNextStartedActivity();
        // The id comes from the conversion made above, so the reader opens that exact conversion.
        assertEquals(conversionId, open.getStringExtra("conversion_id"));

        OnlyIdeasReaderActivity reader = Robolectric.buildActivity(OnlyIdeasReaderActivity.class, open).setup().get();
        String page = "file:///android_asset/onlyideas_renderer/reader.html";
        assertEquals(page, shadowOf(reader.webView).getLastLoadedUrl());
        // Reads the bundled asset to confirm it defines renderPaper, the function the activity
        // calls. try-with-resources closes the stream.
        try (InputStream asset = reader.getAssets().open("onlyideas_renderer/reader.html")) {
            assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains("function renderPaper("));
        }
        // The title view is checked only after the record arrives, since it is filled from the
        // record.
        waitFor(() -> reader.conversionRecord != null);
        assertEquals(PapersTestSupport.TITLE, text(reader.titleView));
        WebViewClient client = shadowOf(reader.webView).getWebViewClient();
        // Fired by hand because Robolectric does not load the page. The render script is evaluated
        // only after this call.
        client.onPageFinished(reader.webView, page);
        assertTrue(shadowOf(reader.webView).getLastEvaluatedJavascript().startsWith("renderPaper("));
        assertTrue(shadowOf(reader.webView).getLastEvaluatedJavascript().contains("Results show a 40% gain over frame cameras."));
        // Counts of 0, 1 and 2 give "0 figures · 1 table · 2 equations": singular only for 1.
        new ReaderBridge(reader).postMessage("{\"type\":\"rendered\",\"detail\":{\"images\":0,\"tables\":1,\"equations\":2}}");
        waitFor(() -> text(reader.statusView).equals("Ready · 0 figures · 1 table · 2 equations"));

        // The link is not opened inside the web view. It goes out as a view intent with the same
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(reader.webView, StartLegacyWebTest.request("https://example.org/cited")));
        assertEquals("https://example.org/cited", shadowOf(reader).getNextStartedActivity().getDataString());
        find(reader.getWindow().getDecorView(), "PDF").performClick();
        assertEquals(System.getProperty("echomind.origin") + "/api/onlyideas/pdf/" + paperId, shadowOf(reader).getNextStartedActivity().getDataString());
        find(reader.getWindow().getDecorView(), "Discuss").performClick();
        Intent discuss = shadowOf(reader).getNextStartedActivity();
        assertEquals(OnlyIdeasDiscussionActivity.class.getName(), discuss.getComponent().getClassName());
        // Discuss carries both ids, so the discussion screen can load the brief for this
        // conversion.
        assertEquals(paperId, discuss.getStringExtra("paper_id"));
        assertEquals(conversionId, discuss.getStringExtra("conversion_id"));
    }
}
