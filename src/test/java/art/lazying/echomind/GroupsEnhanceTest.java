/*
 * Sends a group message from another member while the thread is open and waits for the enhancement
 * line built for the configured language to appear.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;

import app.ui.AiConsent;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupsEnhanceTest {

    @Test
    public void aMessageArrivingInTheOpenThreadGetsItsEnhancement() throws Exception {
        String member = TestAccounts.signedIn("genhm");
        String sessionId = TestAccounts.signedIn("genh");
        String groupId = createGroup(sessionId, "Lingo", userId(member));
        MainActivity activity = open(sessionId);
        AiConsent.permissionGranted.set(true);
        // The enhancement language list is stored before the thread opens.
        activity.settingsStore.setDmEnhancementLanguagesJson("[\"japanese\"]");
        row(activity.contentLayout, "Lingo").performClick();
        // The message must arrive over an open socket, so the test waits for the thread screen and
        // the socket before posting.
        waitFor(() -> "thread".equals(activity.currentScreen) && activity.socketClient != null && activity.socketClient.isOpen());

        TestAccounts.call("POST", "/api/groups/" + groupId + "/messages", member, new JSONObject().put("text", "hello lingo").put("client_message_id", "e1"));
        // The expected line has the form "language: [language] text".
        waitFor(() -> find(activity.contentLayout, "japanese: [japanese] hello lingo") != null);
    }
}
