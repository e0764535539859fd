/*
 * End-to-end tests of the Settings account features against the test server: session checks, email
 * confirmation and change, name length and persistence, and avatar upload. accountPanel signs in,
 * opens Account and profile and waits for the "Profile synced." status, so each test starts from a
 * loaded profile. whoami reads the server's view of the user to confirm that each change arrived.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.hinted;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.signedInApp;
import static art.lazying.echomind.AccountTestSupport.text;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static art.lazying.echomind.AccountTestSupport.whoami;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import java.io.ByteArrayInputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {

    static MainActivity accountPanel(String prefix) throws Exception {
        MainActivity activity = signedInApp(prefix);
        press(activity.tabBar, "Settings");
        press(activity.contentLayout, "Account and profile");
        // The fields are edited only after the profile load has finished.
        waitFor(() -> activity.draftText.startsWith("Profile synced."));
        return activity;
    }

    @Test
    public void sessionCheckFindsARevokedSession() throws Exception {
        MainActivity activity = signedInApp("check");
        // Logging out on the server revokes the session while the app still holds it; Check
        // session has to notice this and move authState to 2.
        TestAccounts.call("POST", "/logout", activity.settingsStore.getSessionId(), new JSONObject());
        press(activity.tabBar, "Settings");
        press(activity.contentLayout, "Check session");
        waitFor(() -> activity.authState == 2);
    }

    @Test
    public void confirmationLinkConfirmsTheEmail() throws Exception {
        String sessionId = TestAccounts.signedIn("confirm");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // authState 3 is the signed-in state that signedIn accounts reach.
        waitFor(() -> controller.get().authState == 3);
        String link = TestAccounts.call("GET", "/stand-in/mail?to=" + controller.get().username + "@mail.test", null, null).getString("link");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // linkStatus shows the confirmation result first.
        waitFor(() -> controller.get().linkStatus.getText().toString().startsWith("Email confirmed."));
        // Clearing username and waiting for it to come back shows the account is reloaded after
        // confirming; the panel then shows the confirmed status and the server reports
        // email_confirmed.
        controller.get().username = "";
        waitFor(() -> !controller.get().username.isEmpty());
        assertNotNull(text(controller.get().contentLayout, "Email confirmed."));
        assertTrue(whoami(sessionId).getJSONObject("user").getBoolean("email_confirmed"));
    }

    @Test
    public void emailChangeSendsANewConfirmation() throws Exception {
        MainActivity activity = accountPanel("email");
        // An address built from the unique test username keeps runs from colliding.
        String email = activity.username + "@new.test";
        hinted(activity.contentLayout, "Account email").setText(email);
        press(activity.contentLayout, "Update email / resend confirmation");
        waitFor(() -> activity.draftText.equals("Email updated. Confirmation email sent to " + email + "."));
        assertEquals(email, whoami(activity.settingsStore.getSessionId()).getJSONObject("user").getString("email"));
    }

    @Test
    public void namesAreCutTo64CodePointsSavedAndLoadedAgain() throws Exception {
        MainActivity activity = accountPanel("names");
        waitFor(activity::isSocketConnected);
        View panel = activity.contentLayout;
        // Seventy copies of one supplementary code point make 140 chars; after saving, the field
        // holds 64 code points.
        String longName = new String(new int[]{0x1F600}, 0, 1).repeat(70);
        hinted(panel, "First name").setText("Ada");
        hinted(panel, "Last name").setText(longName);
        // The cut is applied to the field at save time, before the server replies.
        press(panel, "Save name");
        String cut = hinted(panel, "Last name").getText().toString();
        assertEquals(64, cut.codePointCount(0, cut.length()));
        // The server then confirms the save and stores the first name.
        waitFor(() -> activity.draftText.equals("Profile and settings confirmed by EchoMind."));
        assertEquals("Ada", whoami(activity.settingsStore.getSessionId()).getJSONObject("user").getString("first_name"));
        // Leaving and reopening the panel reloads the profile from the server, which shows the
        // name was kept.
        press(panel, "Back to settings");
        press(activity.contentLayout, "Account and profile");
        waitFor(() -> activity.draftText.startsWith("Profile synced."));
        assertEquals("Ada", hinted(activity.contentLayout, "First name").getText().toString());
    }

    @Test
    public void avatarUploadStoresTheNewPicture() throws Exception {
        MainActivity activity = accountPanel("avatar");
        Uri picked = Uri.parse("content://picked.test/picked/avatar.png");
        // Registers a content Uri whose stream is a tiny PNG-headed byte array, so the picker
        // result has readable data.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
        press(activity.contentLayout, "Change avatar");
        // Answers the started picker intent with RESULT_OK and the registered Uri, as if the user
        // had picked that image.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> activity.draftText.equals("Avatar updated and cached."));
        // After the upload, the server holds a non-empty avatar_url for the user.
        assertFalse(whoami(activity.settingsStore.getSessionId()).getJSONObject("user").getString("avatar_url").isEmpty());
    }
}
