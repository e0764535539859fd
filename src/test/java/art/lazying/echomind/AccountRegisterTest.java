/*
 * Exercises the account creation form reached from the Settings tab, which registerForm opens and
 * holds until the optional invitation field is shown. One test walks the client-side checks in the
 * order the form reports them, fixing one field per Register press until the account is created
 * and can log in through the server. Another covers the server lookups for username availability
 * and invitation codes. The last checks that one Show/Hide control switches the confirm field's
 * input type.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.hinted;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.text;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountRegisterTest {

    /** The register form once the server said whether an invitation is needed (here: it is not). */
    static MainActivity registerForm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(activity.tabBar, "Settings");
        press(activity.contentLayout, "Create account");
        waitFor(() -> text(activity.contentLayout, "Invitation code (optional)") != null);
        return activity;
    }

    @Test
    public void registersOnceEveryCheckPassesShowingTheFirstFailure() throws Exception {
        MainActivity activity = registerForm();
        View form = activity.contentLayout;
        String name = TestAccounts.newUsername("reg");
        press(form, "Register");
        assertNotNull(text(form, "Username must start with a letter"));
        // Each row is a hint, the value typed and the message expected after the next press, so
        // fixing one field exposes the following check; the weak password still fails the length
        // rule, and the real password moves on to the mismatch message.
        String[][] steps = {{"Username", name, "Please provide a valid email address."},
                {"Email", name + "@mail.test", "Password must be 8+ chars"},
                {"Password", "weakpass1", "Password must be 8+ chars"},
                {"Password", TestAccounts.PASSWORD, "Passwords do not match."},
                {"Confirm password", TestAccounts.PASSWORD, "You must accept the Terms"}};
        for (String[] step : steps) {
            hinted(form, step[0]).setText(step[1]);
            press(form, "Register");
            // The expected message doubles as the assertion text, so a failure names the step that
            // broke.
            assertNotNull(step[2], text(form, step[2]));
        }
        // With firstRun set, the invitation message shows even though the Terms box is still
        // unticked, so that check comes first; firstRun is cleared before the boxes are ticked.
        activity.firstRun = true;
        press(form, "Register");
        assertNotNull(text(form, "Invitation code required."));
        activity.firstRun = false;
        ((CheckBox) text(form, "I accept the Terms")).setChecked(true);
        press(form, "Register");
        assertNotNull(text(form, "You must confirm that you are 18 or older."));
        ((CheckBox) text(form, "I am 18 or older")).setChecked(true);
        press(form, "Register");
        waitFor(() -> text(form, "Back to login") != null);
        assertNotNull(text(form, "Account created. Please check your email"));
        assertNull(text(form, "Register"));
        press(form, "Back to login");
        assertNotNull(text(activity.contentLayout, "Sign in to EchoMind"));
        // Logging in directly against the server shows that the account exists, apart from
        // anything the app holds.
        JSONObject login = TestAccounts.call("POST", "/login", null, new JSONObject().put("username", name).put("password", TestAccounts.PASSWORD));
        assertTrue(login.optBoolean("success"));
    }

    @Test
    public void checksUsernameAvailabilityAndTheInvitationCode() throws Exception {
        // A name signed up beforehand gives the availability check a known clash.
        String taken = TestAccounts.newUsername("taken");
        TestAccounts.signUp(taken);
        MainActivity activity = registerForm();
        View form = activity.contentLayout;
        hinted(form, "Username").setText(taken);
        press(form, "Check username");
        waitFor(() -> text(form, "Username is already taken.") != null);
        hinted(form, "Username").setText(TestAccounts.newUsername("free"));
        press(form, "Check username");
        waitFor(() -> text(form, "Username is available.") != null);
        hinted(form, "Invitation code").setText("NO-SUCH-CODE");
        press(form, "Check code");
        waitFor(() -> text(form, "Invitation not found.") != null);
    }

    @Test
    public void showTogglesBothPasswordFields() throws Exception {
        View form = registerForm().contentLayout;
        press(form, "Show");
        // Only the variation bits are compared, and the confirm field is the one checked because a
        // single Show press must switch both fields.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, hinted(form, "Confirm password").getInputType() & InputType.TYPE_MASK_VARIATION);
        press(form, "Hide");
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, hinted(form, "Confirm password").getInputType() & InputType.TYPE_MASK_VARIATION);
    }
}
