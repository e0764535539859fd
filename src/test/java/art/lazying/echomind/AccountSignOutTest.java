/*
 * Tests three ways of leaving an account from the Settings tab, each starting from signedInApp
 * once its first sync is done. Signing out and clearing local data both drop authState to 2 and
 * empty the stored session id. Only sign-out is checked against the server through whoami.
 * Clearing is shown to keep the account because a fresh login succeeds, while deletion, enabled
 * only by the exact username, makes that login fail.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.dialog;
import static art.lazying.echomind.AccountTestSupport.dialogRoot;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static art.lazying.echomind.AccountTestSupport.whoami;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountSignOutTest {

    static MainActivity settings(String prefix) throws Exception {
        MainActivity activity = AccountTestSupport.signedInApp(prefix);
        press(activity.tabBar, "Settings");
        return activity;
    }

    /**
     * Logs in directly against the server with the shared test password, so the result does not
     * depend on the app's state.
     */
    static boolean logsIn(String name) throws Exception {
        return TestAccounts.call("POST", "/login", null, new JSONObject().put("username", name).put("password", TestAccounts.PASSWORD)).optBoolean("success");
    }

    @Test
    public void signOutRevokesTheSession() throws Exception {
        MainActivity activity = settings("out");
        String sessionId = activity.settingsStore.getSessionId();
        press(activity.contentLayout, "Sign out");
        waitFor(() -> activity.authState == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Signed out. Server session revoked"));
        // whoami with the old id must answer unauthenticated once the session is revoked.
        assertFalse(whoami(sessionId).optBoolean("authenticated"));
        assertEquals("", activity.settingsStore.getSessionId());
    }

    @Test
    public void clearingLocalDataKeepsTheAccount() throws Exception {
        MainActivity activity = settings("clear");
        String name = activity.username;
        press(activity.contentLayout, "Clear local data");
        // Clearing asks for confirmation first, and the positive button of the latest dialog
        // confirms it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.authState == 2);
        assertEquals("Local private data cleared. Your account still exists.", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.settingsStore.getSessionId());
        assertTrue(logsIn(name));
    }

    @Test
    public void deletingNeedsTheExactUsername() throws Exception {
        MainActivity activity = settings("delete");
        String name = activity.username;
        press(activity.contentLayout, "Delete account");
        Button delete = dialog().getButton(AlertDialog.BUTTON_POSITIVE);
        EditText confirm = AccountTestSupport.all(dialogRoot(), EditText.class).get(0);
        // A near match, the name plus one letter, keeps Delete disabled; only the exact name
        // enables it.
        confirm.setText(name + "x");
        assertFalse(delete.isEnabled());
        confirm.setText(name);
        assertTrue(delete.isEnabled());
        delete.performClick();
        waitFor(() -> activity.authState == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Account deleted."));
        assertFalse(logsIn(name));
    }
}
