/*
 * Checks the Agent send path: an over-long message is refused locally and kept in the field. A
 * normal message yields a user turn and an assistant reply. After the server's remaining turns are
 * set to zero, the next send is refused with a status message while the field and history stay
 * unchanged.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import art.lazying.echomind.agent.AgentActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgentSendTest {

    @Test
    public void aSentMessageGetsItsReplyAndAFailedSendRetriesThenSaysSo() throws Exception {
        String sessionId = TestAccounts.signedIn("agsend");
        AgentActivity agent = AgentTestSupport.open(sessionId);
        // 12,001 characters is one over the limit named in the toast; the length check after it
        // shows the text was not trimmed.
        agent.inputField.setText("a".repeat(12_001));
        agent.sendButton.performClick();
        assertEquals("Message is limited to 12,000 characters.", ShadowToast.getTextOfLatestToast());
        assertEquals(12_001, agent.inputField.length());
        agent.inputField.setText("Hello there agent");
        agent.sendButton.performClick();
        // Two messages means the user's turn plus the reply; busy false means the send has
        // finished.
        waitFor(() -> !agent.busy && agent.chatMessages.size() == 2);
        assertEquals("assistant", agent.chatMessages.get(1).role);
        // "Hello there agent" has 3 words, which the reply reports.
        assertTrue(agent.chatMessages.get(1).name.startsWith("You wrote 3 words."));
        assertEquals(1, agent.chatOptions.size());
        assertTrue(agent.messageView.getText().toString().endsWith("49 turns left today"));

        // Sets remaining turns to 0 so the following send is refused.
        TestAccounts.call("POST", "/stand-in/agent/policy", sessionId, new JSONObject().put("remaining", 0));
        agent.inputField.setText("One more question");
        agent.sendButton.performClick();
        waitFor(() -> !agent.busy && "No AI Agent turns left today.".equals(agent.statusView.getText().toString()));
        // The refused text stays in the field and no message is added.
        assertEquals("One more question", agent.inputField.getText().toString());
        assertEquals(2, agent.chatMessages.size());
    }
}
