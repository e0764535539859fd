/*
 * Covers password sign-in from the Settings tab, with signInForm opening the form and each test
 * filling the Username and Password hints. Success is judged by authState 3, the username, the
 * toast and the signed-in label. Failures are a local required-fields message and the server's
 * invalid-credentials message, and the last test only flips the password field's input type.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.hinted;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.text;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {

    static MainActivity signInForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(activity.tabBar, "Settings");
        press(activity.contentLayout, "Sign in");
        return activity;
    }

    @Test
    public void signsInWithUsernameAndPassword() throws Exception {
        String name = TestAccounts.newUsername("signin");
        TestAccounts.signUp(name);
        MainActivity activity = signInForm();
        hinted(activity.contentLayout, "Username").setText(name);
        hinted(activity.contentLayout, "Password").setText(TestAccounts.PASSWORD);
        press(activity.contentLayout, "Sign in");
        waitFor(() -> activity.authState == 3);
        assertEquals(name, activity.username);
        // Only the latest toast is read, so a later toast would hide this one.
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());
        assertNotNull(text(activity.contentLayout, "Signed in as @" + name));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        String name = TestAccounts.newUsername("wrongpw");
        TestAccounts.signUp(name);
        MainActivity activity = signInForm();
        View form = activity.contentLayout;
        // With both fields empty the message is checked without waiting, since no request is
        // needed for it.
        press(form, "Sign in");
        assertNotNull(text(form, "Username and password are required."));
        hinted(form, "Username").setText(name);
        hinted(form, "Password").setText("Wrong-pass-1");
        press(form, "Sign in");
        waitFor(() -> text(form, "Invalid username or password.") != null);
        // authState is checked only once the error is on screen, so the failed attempt has
        // finished.
        assertNotEquals(3, activity.authState);
    }

    @Test
    public void showAndHidePassword() {
        MainActivity activity = signInForm();
        EditText password = hinted(activity.contentLayout, "Password");
        press(activity.contentLayout, "Show password");
        // The input type also carries class bits, so only its variation part is compared.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        press(activity.contentLayout, "Hide password");
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
    }
}
