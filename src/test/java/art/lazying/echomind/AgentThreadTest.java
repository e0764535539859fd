/*
 * Covers Agent threads. It pages older history, renames a thread by hand and by AI auto-rename,
 * starts a second thread, switches between threads, and archives one. A second test starts the
 * first thread with New on an empty account. Server state is read back through threads and
 * titleOf, which index the thread list.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import art.lazying.echomind.agent.AgentActivity;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentThreadTest {

    @Test
    public void pagesRenamesNamesStartsAndArchivesThreads() throws Exception {
        String sessionId = TestAccounts.signedIn("agthread");
        String threadId = AgentTestSupport.thread(sessionId, "Old talk");
        // 23 exchanges give 46 messages, a question and a reply each; the screen first shows 40,
        // and one "Load older messages" brings the remaining 6 and disables further paging.
        for (int i = 1; i <= 23; i++) {
            AgentTestSupport.exchange(sessionId, threadId, "Question " + i + " about the trip");
        }
        AgentActivity agent = AgentTestSupport.open(sessionId);
        assertEquals(40, agent.chatMessages.size());
        click(agent.chatContent, "Load older messages");
        waitFor(() -> agent.chatMessages.size() == 46 && !agent.historySource.enabled);
        // Messages run oldest first, so index 0 is the first question.
        assertEquals("Question 1 about the trip", agent.chatMessages.get(0).name);

        agent.menuButton.performClick();
        shadowOf(dialog()).clickOnItem(0);
        View settings = dialog().getWindow().getDecorView();
        // The first field in the settings dialog is the thread name.
        firstInput(settings).setText("Paris trip");
        click(settings, "Save name");
        waitFor(() -> titleOf(sessionId, 0).equals("Paris trip"));
        waitFor(() -> agent.titleView.getText().toString().equals("Paris trip"));
        click(settings, "AI auto-rename");
        // Here AI auto-rename produces the first question as the title, on screen and on the
        // server.
        waitFor(() -> agent.titleView.getText().toString().equals("Question 1 about the trip"));
        assertEquals("Question 1 about the trip", titleOf(sessionId, 0));
        dialog().dismiss();

        // New creates and selects a second thread, so there are two options and the id changes.
        click(agent.getWindow().getDecorView(), "New");
        waitFor(() -> agent.chatOptions.size() == 2 && !agent.conversationId.equals(threadId));
        // The spinner order is not assumed; first is the index of the original thread.
        int first = agent.chatOptions.get(0).threadId.equals(threadId) ? 0 : 1;
        // Selects old, new, old back to back; the wait below expects the last selection's 40
        // messages.
        for (int position : new int[] {first, 1 - first, first}) {
            agent.conversationSpinner.getOnItemSelectedListener().onItemSelected(agent.conversationSpinner, null, position, position);
        }
        waitFor(() -> agent.chatMessages.size() == 40);
        // Switching to the new thread shows no messages.
        agent.conversationSpinner.getOnItemSelectedListener().onItemSelected(agent.conversationSpinner, null, 1 - first, 1 - first);
        waitFor(() -> !agent.loadingInitial && agent.chatMessages.isEmpty());
        agent.menuButton.performClick();
        // Menu item 1 and then the positive button archive the current, new thread; only the
        // original stays, both on screen and on the server.
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> agent.chatOptions.size() == 1 && agent.conversationId.equals(threadId));
        assertEquals(1, threads(sessionId).length());
    }

    @Test
    public void aFirstChatStartsWithNew() throws Exception {
        String sessionId = TestAccounts.signedIn("agfirst");
        AgentActivity agent = AgentTestSupport.open(sessionId);
        agent.newButton.performClick();
        // On an account with no threads, New leaves exactly one option, and that option is the
        // server's only thread.
        waitFor(() -> agent.chatOptions.size() == 1 && !agent.busy);
        assertEquals(threads(sessionId).getJSONObject(0).getString("thread_id"), agent.conversationId);
        assertEquals(1, agent.conversationSpinner.getCount());
    }

    static JSONArray threads(String sessionId) throws Exception {
        return TestAccounts.call("GET", "/api/agent/threads", sessionId, null).getJSONArray("threads");
    }

    static String titleOf(String sessionId, int index) {
        try {
            return threads(sessionId).getJSONObject(index).getString("title");
        } catch (Exception e) {
            // Returns "" on any error so the title can be polled inside waitFor.
            return "";
        }
    }
}
