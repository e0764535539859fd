/*
 * Runs the invitation manager dialog through its whole life. 21 codes made through the API show as
 * 20 and then 21 after Load more. The first cached code is used to check the usage details, the
 * copied signup link and the share chooser, and is then disabled. The next first code gets options
 * that turn on group creation only; saving must leave an error on the empty name field and succeed
 * once a name is set. That code is then deleted, leaving 20 cached invitations. status() reads
 * each code anonymously from the server.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.dialog;
import static art.lazying.echomind.AccountTestSupport.dialogRoot;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.text;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import app.ui.InviteCode;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InvitesManageTest {

    static JSONObject status(String code) throws Exception {
        return TestAccounts.call("GET", "/api/invite/status/" + code, null, null);
    }

    @Test
    public void listLoadMoreUsageShareToggleOptionsAndDelete() throws Exception {
        MainActivity activity = AccountProfileTest.accountPanel("invman");
        // 21 codes, one more than a page of 20, so Load more has exactly one to add.
        for (int i = 0; i < 21; i++) {
            TestAccounts.call("POST", "/api/invite/generate", activity.settingsStore.getSessionId(), new JSONObject().put("max_uses", 2));
        }
        press(activity.contentLayout, "Manage invitations");
        View list = dialogRoot();
        press(list, "Refresh");
        waitFor(() -> text(list, "Showing 20 invitations.") != null);
        press(list, "Load more");
        waitFor(() -> text(list, "Showing 21 invitations.") != null);
        // The first cached invitation is the one the first-found row buttons below act on, as the
        // server checks on it show.
        String code = ((InviteCode) activity.cachedFriends.invitations.get(0)).code;

        press(list, "Usage");
        // With max_uses 2 and no redemptions, the expected line reads 0 / 2 with 2 remaining.
        waitFor(() -> text(dialogRoot(), "Used 0 / 2 \u00b7 2 remaining") != null && text(dialogRoot(), "No one has used this invite yet.") != null);
        // The usage dialog is dismissed so that the list's buttons are the ones found next.
        dialog().dismiss();
        press(list, "Copy signup link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/register?invite=" + code));
        press(list, "Share");
        // Confirming the share dialog must start a chooser intent.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        press(list, "Disable");
        waitFor(() -> text(list, "Invitation disabled.") != null);
        // Disabling is checked on the server, not just by the status text.
        assertFalse(status(code).getBoolean("is_active"));

        // The first cached entry is read again after disabling; that code is the one Options and
        // Delete act on.
        String optioned = ((InviteCode) activity.cachedFriends.invitations.get(0)).code;
        press(list, "Options");
        AlertDialog options = dialog();
        for (Switch toggle : AccountTestSupport.all(options.getWindow().getDecorView(), Switch.class)) {
            // Each switch is set by its label: only the one starting "Create group" is turned on,
            // which is why auto_friend is expected false later.
            toggle.setChecked(toggle.getText().toString().startsWith("Create group"));
        }
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving with group creation on and no name must leave an error on the Group name field.
        assertNotNull(AccountTestSupport.hinted(options.getWindow().getDecorView(), "Group name").getError());
        AccountTestSupport.hinted(options.getWindow().getDecorView(), "Group name").setText("Hikers");
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(list, "Invitation options saved.") != null);
        assertEquals("Hikers", status(optioned).getString("auto_group_name"));
        assertFalse(status(optioned).getBoolean("auto_friend"));

        press(list, "Delete");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(list, "Invitation deleted.") != null);
        // optBoolean defaults to true here, so the check passes only when the lookup reports
        // success as false.
        assertFalse(status(optioned).optBoolean("success", true));
        // Deleting one of the 21 loaded codes leaves 20 in the cache.
        assertEquals(20, activity.cachedFriends.invitations.size());
    }
}
