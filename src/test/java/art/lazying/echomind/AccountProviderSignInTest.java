/*
 * Runs the browser-based sign-in path end to end for an account first created through
 * TestAccounts. From the Settings tab the activity starts a browser intent whose URI is the
 * provider's authorization page, and the test then does the browser's return trip itself: it calls
 * the redirect_uri with the same state and the account's email. The Location header that comes
 * back is delivered to the running activity as a new VIEW intent, after which authState must reach
 * 3 and the username must match.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.text;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountProviderSignInTest {

    @Test
    public void googleSignInOpensTheBrowserAndTheTicketLinkSignsIn() throws Exception {
        String name = TestAccounts.newUsername("google");
        TestAccounts.signUp(name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        press(activity.tabBar, "Settings");
        press(activity.contentLayout, "Sign in");
        press(activity.contentLayout, "Continue with Google");
        waitFor(() -> text(activity.contentLayout, "Complete sign-in in your browser") != null);
        Uri authorization = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("accounts.google.com", authorization.getHost());
        // The provider's page, not run here, returns to the stand-in, which answers with the app link.
        HttpURLConnection callback = (HttpURLConnection) new URL(authorization.getQueryParameter("redirect_uri")
                + "?state=" + authorization.getQueryParameter("state") + "&email=" + name + "@mail.test").openConnection();
        // Redirects are not followed, so the Location header can be read as a link instead of
        // being fetched.
        callback.setInstanceFollowRedirects(false);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback.getHeaderField("Location"))));
        waitFor(() -> activity.authState == 3);
        assertEquals(name, activity.username);
    }
}
