/*
 * Checks that switching automatic friending off on the account panel is saved under a
 * session-scoped key in the settings preferences. It also checks that the next generated invite
 * code carries auto_friend false on the server.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvitesAutoFriendTest {

    @Test
    public void turningAutoFriendOffIsKeptAndGoesIntoTheNextCode() throws Exception {
        MainActivity activity = AccountProfileTest.accountPanel("invauto");
        press(activity.contentLayout, "Become friends automatically");
        // The default here is true, so the assertion fails if the key was never written.
        assertFalse(((SharedPreferences) activity.settingsStore.second).getBoolean(activity.settingsStore.sessionScopedKey("invite_auto_friend"), true));

        press(activity.contentLayout, "Generate code");
        waitFor(() -> activity.draftText.equals("Invitation code generated and cached."));
        assertFalse(TestAccounts.call("GET", "/api/invite/status/" + activity.latestInviteCode.code, null, null).getBoolean("auto_friend"));
    }
}
