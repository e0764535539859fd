/*
 * Follows a converted paper from the OnlyIdeas library into the discussion screen. The server-side
 * preferred language decides which brief loads. A question gets an answer, and both messages are
 * stored in the server thread. Switching the language spinner clears and reloads the brief, keeps
 * the messages, saves the new language and leaves the search model alone. The page-finished
 * callback is invoked by hand so the activity pushes the brief into its web view.
 */
package art.lazying.echomind;

import static art.lazying.echomind.PapersTestSupport.find;
import static art.lazying.echomind.PapersTestSupport.text;
import static art.lazying.echomind.PapersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.ui.ChatMessage2;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PapersDiscussionTest {

    @Test
    public void theBriefLoadsInTheChosenLanguageAndQuestionsGetAnswers() throws Exception {
        String sessionId = PapersTestSupport.signedIn();
        String paperId = PapersTestSupport.upload(sessionId, PapersTestSupport.pdf());
        PapersTestSupport.convert(sessionId, paperId);
        // Preferences are set on the server before the activity opens, so the language it starts
        // with comes from there.
        TestAccounts.call("POST", "/api/onlyideas/settings", sessionId, new JSONObject().put("preferred_language", "japanese").put("preferred_search_model", "gpt-5.6-low"));
        OnlyIdeasActivity ideas = Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get();
        waitFor(() -> find(ideas.paperListContainer, "Discuss") != null);
        find(ideas.paperListContainer, "Discuss").performClick();
        // Built from the intent the Discuss click started, so the discussion screen gets the
        // extras the library passed.
        OnlyIdeasDiscussionActivity chat = Robolectric.buildActivity(OnlyIdeasDiscussionActivity.class, shadowOf(ideas).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/onlyideas_renderer/chat.html", shadowOf(chat.webView).getLastLoadedUrl());
        // Robolectric's web view does not load pages, so the callback is fired by hand. The brief
        // is only sent to the page after it.
        shadowOf(chat.webView).getWebViewClient().onPageFinished(chat.webView, "file:///android_asset/onlyideas_renderer/chat.html");
        waitFor(() -> chat.briefLoaded && !chat.analyzing);
        assertEquals("japanese", chat.languageCode);
        assertTrue(chat.brief.briefMarkdown.startsWith("# " + PapersTestSupport.TITLE));
        assertTrue(chat.brief.briefMarkdown.contains("[japanese] Event cameras see motion."));
        // The brief reaches the page through evaluated JavaScript, not only the brief field.
        assertTrue(shadowOf(chat.webView).getLastEvaluatedJavascript().contains("[japanese] Event cameras see motion."));

        chat.inputField.setText("What gain do the results show?");
        chat.sendButton.performClick();
        // locked stays set while the question is in flight, and status returns to "Ready." once it
        // clears.
        waitFor(() -> !chat.locked);
        assertEquals("Ready.", text(chat.statusView));
        ArrayList messages = chat.brief.messages;
        // One user message plus one answer, and the server thread holds the same two, so nothing
        // is duplicated.
        assertEquals(2, messages.size());
        String answer = ((ChatMessage2) messages.get(1)).content;
        assertTrue(answer.contains("“What gain do the results show?”"));
        assertTrue(answer.contains("Results show a 40% gain over frame cameras."));
        assertEquals(2, TestAccounts.call("GET", "/api/onlyideas/chat/thread?paper_id=" + paperId, sessionId, null).getJSONArray("messages").length());

        chat.languageSpinner.setSelection(9);
        // Position 9 is the entry shown as Deutsch and saved as "german". The listener is called
        // directly so the change handler runs now.
        chat.languageSpinner.getOnItemSelectedListener().onItemSelected(chat.languageSpinner, null, 9, 9);
        // The old brief is cleared at once, before the German one arrives.
        assertEquals("", chat.brief.briefMarkdown);
        waitFor(() -> text(chat.statusView).equals("Brief ready in Deutsch."));
        assertTrue(chat.brief.briefMarkdown.contains("[german] Event cameras see motion."));
        assertEquals(2, chat.brief.messages.size());
        assertEquals("german", TestAccounts.call("GET", "/api/onlyideas/settings", sessionId, null).getString("preferred_language"));
        // The search model set before the activity opened survives the language change in the
        // cached settings.
        assertEquals("gpt-5.6-low", chat.discussionStore.loadCachedSettings().searchModel);
    }
}
