/*
 * Drives Agent requests across two accounts: ann asks bob once through an @-mention in the
 * composer and twice through direct collaboration calls. Bob then answers one request and declines
 * another from his "Action required" sheet, and ann cancels the third from her "Requests" sheet.
 * Each outcome is checked against the server's collaboration overview through stateOf, which finds
 * a request by its exact question text. openRequest expects an AgentActivity that has already
 * finished loading.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AgentTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import art.lazying.echomind.agent.AgentActivity;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AgentRequestsTest {

    /**
     * Posts an "ask" action with an empty workspace id and no options, bypassing the UI;
     * System.nanoTime gives each call its own request_id.
     */
    static void ask(String sessionId, long recipientId, String question) throws Exception {
        TestAccounts.call("POST", "/api/agent/collaboration", sessionId, new JSONObject().put("action", "ask").put("workspace_id", "")
                .put("request_id", "req-" + System.nanoTime()).put("recipient_id", recipientId)
                .put("content", new JSONObject().put("kind", "question").put("question", question).put("options", new JSONArray())));
    }

    /**
     * Returns the state of the first overview item whose question matches exactly, or "" when none
     * matches, so a waitFor condition keeps polling instead of failing; errors are rethrown as
     * IllegalStateException so callers need not declare them.
     */
    static String stateOf(String sessionId, String question) {
        try {
            JSONArray items = overview(sessionId, "").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (question.equals(items.getJSONObject(i).getJSONObject("content").getString("question"))) {
                    return items.getJSONObject(i).getString("state");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return "";
    }

    /** Opens the requests sheet and one request in it; returns the sheet's view. */
    static View openRequest(AgentActivity agent, String button, String question) throws Exception {
        click(agent.panelContainer, button);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The question's row must be present before the click, or the click finds nothing.
        waitFor(() -> !agent.requestsPanel.loading && find(sheet, question) != null);
        click(sheet, question);
        // A non-null conversation marks the opened request as loaded; the tests press answer,
        // decline or cancel only after this.
        waitFor(() -> !agent.requestsPanel.loading && agent.requestsPanel.conversation != null);
        return sheet;
    }

    @Test
    public void requestsAreAskedByMentionAnsweredDeclinedAndCancelled() throws Exception {
        String bob = TestAccounts.newUsername("agbob");
        String bobSession = TestAccounts.signUp(bob);
        long bobId = TestAccounts.call("GET", "/api/whoami", bobSession, null).getJSONObject("user").getLong("id");
        String ann = TestAccounts.signedIn("agann");
        AgentActivity agent = AgentTestSupport.open(ann);
        agent.inputField.setText("@" + bob.substring(0, 4));
        agent.inputField.setSelection(agent.inputField.length());
        // Idles 300 ms so any delayed suggestion work posted by the typing runs before the wait.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Suggestion rows read "name · @name", so the full label is built from bob's username
        // twice.
        waitFor(() -> find(agent.panelContainer, bob + " \u00b7 @" + bob) != null);
        click(agent.panelContainer, bob + " \u00b7 @" + bob);
        agent.inputField.append("can you check the plan?");
        ShadowLooper.idleMainLooper();
        click(agent.panelContainer, "Ask " + bob);
        click(agent.panelContainer, "Send request");
        waitFor(() -> !agent.requestsPanel.loading);
        // The stored question keeps the mention prefix, for example "@agbob… can you check the
        // plan?".
        String question = "@" + bob + " can you check the plan?";
        assertEquals("open", stateOf(bobSession, question));
        // Two more requests are made directly, one for bob to decline and one for ann to cancel.
        ask(ann, bobId, "Is Friday fine?");
        ask(ann, bobId, "Can you book the hotel?");

        AgentActivity bobAgent = AgentTestSupport.open(bobSession);
        View sheet = openRequest(bobAgent, "Action required", question);
        input(sheet, "Your answer").setText("Yes, it looks good.");
        click(sheet, "Send answer");
        waitFor(() -> "answered".equals(stateOf(bobSession, question)));
        // Back returns to the list inside the same sheet, so the second request is opened there
        // rather than through openRequest.
        click(sheet, "Back");
        click(sheet, "Is Friday fine?");
        waitFor(() -> !bobAgent.requestsPanel.loading && bobAgent.requestsPanel.conversation != null);
        click(sheet, "Decline request");
        waitFor(() -> "declined".equals(stateOf(bobSession, "Is Friday fine?")));

        AgentActivity annAgent = AgentTestSupport.open(ann);
        // Ann is the asker, so her sheet is reached through "Requests" instead of "Action
        // required".
        View annSheet = openRequest(annAgent, "Requests", "Can you book the hotel?");
        click(annSheet, "Cancel request");
        waitFor(() -> "cancelled".equals(stateOf(ann, "Can you book the hotel?")));
    }
}
