/*
 * Tests the AI disclosure shown after sign-in against the test server. Accepting sets the shared
 * AiConsent flag, stores acceptance for the user and reaches the server settings. Declining leaves
 * the flag off and blocks text_message socket requests. disclosure resets the flag, signs in a new
 * account and waits until authState is 3, the socket is connected and the dialog shows Accept.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.dialogRoot;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.text;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static art.lazying.echomind.AccountTestSupport.serverSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ui.AiConsent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountAiConsentTest {

    /** A new user's app showing the AI disclosure after sign-in. */
    static MainActivity disclosure(String prefix) throws Exception {
        // The flag is static shared state, so it is reset before each account to keep the tests
        // independent.
        AiConsent.permissionGranted.set(false);
        TestAccounts.signedIn(prefix);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.authState == 3 && activity.isSocketConnected() && text(dialogRoot(), "Accept") != null);
        return activity;
    }

    @Test
    public void acceptingSavesConsentAndOpensTheAiFeatures() throws Exception {
        MainActivity activity = disclosure("aiyes");
        press(dialogRoot(), "Accept");
        assertTrue(AiConsent.permissionGranted.get());
        assertTrue(AiConsent.hasAcceptedAiDisclosure(activity, activity.currentUserId));
        // The server copy is updated asynchronously, so the test polls the stored settings for the
        // consent version field.
        waitFor(() -> "2026-09-24".equals(serverSettings(activity.settingsStore.getSessionId()).optString("aiProcessingConsentVersion")));
    }

    @Test
    public void decliningKeepsTheAiFeaturesClosed() throws Exception {
        MainActivity activity = disclosure("aino");
        press(dialogRoot(), "Not now");
        assertFalse(AiConsent.permissionGranted.get());
        // After declining, lastFriendId is the user's own id, a toast shows the declinedStatus
        // text, and text_message requests are refused.
        assertEquals(activity.currentUserId, activity.lastFriendId);
        assertEquals(activity.getDisclosureText("declinedStatus"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.sendSocketRequest("text_message", null));
    }
}
