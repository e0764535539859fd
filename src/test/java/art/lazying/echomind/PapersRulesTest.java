/*
 * Pins OnlyIdeas limits and fallbacks. A library cache saved moments ago is shown without a status
 * change. A cache with an old timestamp triggers a sync, and when that sync fails after logout the
 * cached papers stay. A non-PDF body is refused despite a .pdf name. Page counts are clamped to 1
 * to 10. Questions must not be blank and are cut to 4000 characters. repository() builds the
 * repository over the application's AccountStore, so it uses the session signed in by the helpers.
 */
package art.lazying.echomind;

import static art.lazying.echomind.PapersTestSupport.find;
import static art.lazying.echomind.PapersTestSupport.text;
import static art.lazying.echomind.PapersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import answerStreamer.PaperSelection;
import app.agent.http.AgentApiClient;
import app.ui.AccountStore;
import app.ui.OnlyIdeasRepository;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PapersRulesTest {

    static OnlyIdeasRepository repository() {
        return new OnlyIdeasRepository(new AgentApiClient(7), new AccountStore(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theLibraryCacheIsFreshForAMinuteAndStaysWhenASyncFails() throws Exception {
        String sessionId = PapersTestSupport.signedIn();
        PapersTestSupport.upload(sessionId, PapersTestSupport.pdf());
        OnlyIdeasActivity synced = Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get();
        waitFor(() -> text(synced.statusView).equals("Library synced · 1 papers"));
        // Ends the session on the server while the local session id stays stored, so any later
        // sync fails.
        TestAccounts.call("POST", "/logout", sessionId, new JSONObject());

        OnlyIdeasActivity fresh = Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get();
        // Ten rounds of 50 ms on the looper plus 50 ms real sleep, about 500 ms, so background
        // work can post its result. The status still reading the cache message shows no sync
        // replaced it.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals("Loaded from local cache.", text(fresh.statusView));

        // The key is per account through shortHash of the session id. A saved-at time of 1 ms
        // after the epoch makes the cache far older than any freshness window, so opening syncs.
        RuntimeEnvironment.getApplication().getSharedPreferences("echomind_native", 0).edit()
                .putLong("onlyideas_recent_saved_at_" + AccountStore.shortHash(sessionId), 1L).commit();
        OnlyIdeasActivity stale = Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get();
        // Cached papers show before the sync and are still there after it fails.
        assertNotNull(find(stale.paperListContainer, PapersTestSupport.TITLE));
        waitFor(() -> text(stale.statusView).equals("Not signed in. Cached papers remain available."));
        assertNotNull(find(stale.paperListContainer, PapersTestSupport.TITLE));
    }

    @Test
    public void onlyPdfsAreUploaded() throws Exception {
        PapersTestSupport.signedIn();
        OnlyIdeasActivity ideas = Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get();
        find(ideas.getWindow().getDecorView(), "Choose PDF").performClick();
        ShadowActivity.IntentForResult request = shadowOf(ideas).getNextStartedActivityForResult();
        // The name ends in .pdf but the bytes are plain text, and the upload is still refused.
        PapersUploadTest.pick(ideas, request, "renamed.pdf", "not a pdf at all".getBytes());
        ideas.uploadButton.performClick();
        // The button is enabled again once the attempt ends, so the status is final when read.
        waitFor(() -> ideas.uploadButton.isEnabled());
        assertEquals("Upload a PDF document.", text(ideas.uploadStatusView));
        assertTrue(ideas.serverFileId.isEmpty());
    }

    @Test
    public void pageCountsStayBetweenOneAndTen() throws Exception {
        // 15 is clamped to 10 and 0 is raised to 1. The two constructors take their arguments in
        // different orders.
        assertEquals(10, new PaperSelection(15, "english", "codex-5.3-spark").pageCount);
        assertEquals(1, new PaperSelection("english", "codex-5.3-spark", 0, null).pageCount);
        String sessionId = PapersTestSupport.signedIn();
        String paperId = PapersTestSupport.upload(sessionId, PapersTestSupport.pdf());
        // Asking the server for 25 pages yields a conversion described as pages "1-10".
        assertEquals("1-10", repository().startMathpixConversion(25, paperId).description);
    }

    @Test
    public void questionsAreNeededAndCutAt4000Characters() throws Exception {
        String sessionId = PapersTestSupport.signedIn();
        String paperId = PapersTestSupport.upload(sessionId, PapersTestSupport.pdf());
        String conversionId = PapersTestSupport.convert(sessionId, paperId);
        try {
            // A whitespace-only question is refused with IllegalArgumentException and the message
            // shown below.
            repository().sendChatMessage(paperId, conversionId, "", "english", "   ");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Enter a question about this paper.", expected.getMessage());
        }
        // "Why? " is 5 characters, so the question is 4500 long. The stored user message keeps its
        // first 4000.
        String question = "Why? " + "x".repeat(4495);
        assertEquals(question.substring(0, 4000),
                repository().sendChatMessage(paperId, conversionId, "", "english", question).userMessage.content);
    }
}
