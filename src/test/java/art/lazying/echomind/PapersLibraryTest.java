/*
 * Checks how the OnlyIdeas library is reached and shown. MainActivity's entry opens the legacy web
 * screen, whose link to the OnlyIdeas path is intercepted and turned into an OnlyIdeasActivity
 * intent. A first open syncs one uploaded paper from the server, and a second open with the same
 * intent is filled from local cache. Card and toolbar buttons launch the server PDF URL and the
 * web workspace.
 */
package art.lazying.echomind;

import static art.lazying.echomind.PapersTestSupport.find;
import static art.lazying.echomind.PapersTestSupport.text;
import static art.lazying.echomind.PapersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PapersLibraryTest {

    @Test
    public void theWebPageLinkOpensOnlyIdeasWithTheSyncedThenCachedLibrary() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main.getWindow().getDecorView(), "OnlyIdeas").performClick();
        LegacyWebActivity web = Robolectric.buildActivity(LegacyWebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // true means the web view does not follow the link, and the activity starts the native
        // screen instead.
        assertTrue(shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView,
                StartLegacyWebTest.request(System.getProperty("echomind.origin") + "/miniprogram/onlyideas/legacy/")));
        Intent open = shadowOf(web).getNextStartedActivity();
        assertEquals(OnlyIdeasActivity.class.getName(), open.getComponent().getClassName());

        // Uploading after the intent is captured but before the activity is built means the first
        // sync finds exactly this paper.
        PapersTestSupport.upload(PapersTestSupport.signedIn(), PapersTestSupport.pdf());
        OnlyIdeasActivity ideas = Robolectric.buildActivity(OnlyIdeasActivity.class, open).setup().get();
        waitFor(() -> text(ideas.statusView).equals("Library synced · 1 papers"));
        assertNotNull(find(ideas.paperListContainer, PapersTestSupport.TITLE));
        // Convert is offered because the paper has not been converted yet.
        assertNotNull(find(ideas.paperListContainer, "Convert"));

        OnlyIdeasActivity again = Robolectric.buildActivity(OnlyIdeasActivity.class, open).setup().get();
        // Asserted right after setup with no wait, so the cached list is in place before any sync
        // completes.
        assertEquals("Loaded from local cache.", text(again.statusView));
        assertNotNull(find(again.paperListContainer, PapersTestSupport.TITLE));
    }

    @Test
    public void aCardPdfOpensOnTheServerAndTheWorkspaceButtonOpensTheWebWorkspace() throws Exception {
        String paperId = PapersTestSupport.upload(PapersTestSupport.signedIn(), PapersTestSupport.pdf());
        OnlyIdeasActivity ideas = Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get();
        waitFor(() -> find(ideas.paperListContainer, "PDF") != null);
        find(ideas.paperListContainer, "PDF").performClick();
        // The PDF button starts a view intent whose data is the echomind.origin property, then
        // /api/onlyideas/pdf/, then the paper id.
        assertEquals(System.getProperty("echomind.origin") + "/api/onlyideas/pdf/" + paperId, shadowOf(ideas).getNextStartedActivity().getDataString());
        find(ideas.getWindow().getDecorView(), "Open full paper workspace").performClick();
        Intent web = shadowOf(ideas).getNextStartedActivity();
        assertEquals(LegacyWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("OnlyIdeas workspace", web.getStringExtra("art.lazying.echomind.extra.LEGACY_TITLE"));
    }
}
