/*
 * Covers invitation rules. The recipient email pattern is checked against fixed good and bad
 * inputs. A single-use invite is used up by one registration, after which the server and the
 * manage dialog both refuse to delete it. A signed-out visitor then checks codes on the sign-up
 * form: the used code is reported as having no uses left, and an unknown code as not found.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.dialogRoot;
import static art.lazying.echomind.AccountTestSupport.hinted;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.text;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvitesRulesTest {

    @Test
    public void recipientEmailPattern() {
        // A plus tag in the local part and a multi-label domain are both accepted.
        assertTrue(MainActivity.EMAIL_PATTERN.matcher("ann.lee+news@mail.example.org").matches());
        // The cases are: empty, no at sign, a domain with no dot, a space in the local part, an
        // empty local part, and a domain starting with a dot. Each input is the assertion message,
        // so a failure names the input that matched.
        for (String bad : new String[]{"", "ann", "ann@mail", "ann lee@mail.test", "@mail.test", "ann@.test"}) {
            assertFalse(bad, MainActivity.EMAIL_PATTERN.matcher(bad).matches());
        }
    }

    @Test
    public void usedInvitationsCannotBeDeletedNorUsedUpCodesChecked() throws Exception {
        MainActivity activity = AccountProfileTest.accountPanel("invused");
        String owner = activity.settingsStore.getSessionId();
        // With max_uses of 1, the single registration below uses the code up.
        String code = TestAccounts.call("POST", "/api/invite/generate", owner, new JSONObject().put("max_uses", 1)).getString("code");
        String username = TestAccounts.newUsername("guest");
        JSONObject register = new JSONObject().put("username", username).put("email", username + "@mail.test").put("password", TestAccounts.PASSWORD)
                .put("accept_terms", true).put("confirm_age", true).put("invite_code", code);
        assertTrue(TestAccounts.call("POST", "/register", null, register).getBoolean("success"));
        // Asks the server directly, so the refusal is known to come from the server before the UI
        // is checked.
        JSONObject refused = TestAccounts.call("POST", "/api/invite/update", owner, new JSONObject().put("code", code).put("action", "delete"));
        assertEquals("Used invitations cannot be deleted.", refused.getString("error"));

        press(activity.contentLayout, "Manage invitations");
        View list = dialogRoot();
        press(list, "Refresh");
        waitFor(() -> text(list, "Showing 1 invitations.") != null);
        // The dialog shows the same refusal text the server returned.
        press(list, "Delete");
        assertEquals("Used invitations cannot be deleted.", text(list, "Used invitations").getText().toString());

        // commit writes synchronously, so the activity built next starts without a session and
        // shows the signed-out "Create account" path.
        activity.getSharedPreferences("echomind_native", 0).edit().remove("session_id").commit();
        MainActivity visitor = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(visitor.tabBar, "Settings");
        press(visitor.contentLayout, "Create account");
        hinted(visitor.contentLayout, "Invitation code").setText(code);
        press(visitor.contentLayout, "Check code");
        waitFor(() -> text(visitor.contentLayout, "This invitation has no remaining uses.") != null);
        hinted(visitor.contentLayout, "Invitation code").setText("NOSUCHCODE");
        press(visitor.contentLayout, "Check code");
        waitFor(() -> text(visitor.contentLayout, "Invitation not found.") != null);
    }
}
