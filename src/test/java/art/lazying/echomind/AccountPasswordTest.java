/*
 * End-to-end tests against the test server for two password paths: a forgot-password flow that
 * reads the mailed link and opens it as a new intent, and a signed-in change sent over the chat
 * socket. logsIn posts to /login and reports the success field, so each test ends by showing that
 * the new password works.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.dialog;
import static art.lazying.echomind.AccountTestSupport.dialogRoot;
import static art.lazying.echomind.AccountTestSupport.hinted;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.signedInApp;
import static art.lazying.echomind.AccountTestSupport.text;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest {

    static boolean logsIn(String name, String password) throws Exception {
        // optBoolean gives false when success is missing, so a malformed reply counts as a failed
        // login.
        return TestAccounts.call("POST", "/login", null, new JSONObject().put("username", name).put("password", password)).optBoolean("success");
    }

    @Test
    public void forgotPasswordMailsALinkWhoseFormSetsANewPassword() throws Exception {
        String name = TestAccounts.newUsername("forgot");
        TestAccounts.signUp(name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View content = controller.get().contentLayout;
        press(controller.get().tabBar, "Settings");
        // The reset form is reached from the sign-in screen under Settings.
        press(content, "Sign in");
        press(content, "Forgot password?");
        hinted(content, "Email or username").setText(name);
        press(content, "Send reset link");
        // "Send again" appears once the request has gone out, so the mail exists before it is
        // fetched.
        waitFor(() -> text(content, "Send again") != null);
        String link = TestAccounts.call("GET", "/stand-in/mail?to=" + name + "@mail.test", null, null).getString("link");
        // Delivering the link to the running activity as a VIEW intent shows the new-password form
        // in the same content layout.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        hinted(content, "New password").setText("Fresh-pass-77");
        hinted(content, "Confirm new password").setText("Fresh-pass-77");
        press(content, "Reset password");
        waitFor(() -> text(content, "Password reset successful. Return to login") != null);
        assertTrue(logsIn(name, "Fresh-pass-77"));
    }

    @Test
    public void changesThePasswordOverTheChatSocket() throws Exception {
        MainActivity activity = signedInApp("chpw");
        // The change travels over the socket, so the test waits for the connection before opening
        // the dialog.
        waitFor(activity::isSocketConnected);
        press(activity.tabBar, "Settings");
        press(activity.contentLayout, "Update password");
        hinted(dialogRoot(), "Current password").setText(TestAccounts.PASSWORD);
        hinted(dialogRoot(), "New password").setText("Other-pass-88");
        hinted(dialogRoot(), "Confirm new password").setText("Other-pass-88");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's reply appears in draftText, which the test polls until it reads "Password
        // updated.".
        waitFor(() -> "Password updated.".equals(activity.draftText));
        assertTrue(logsIn(activity.username, "Other-pass-88"));
    }
}
