/*
 * Generates an invite code from the account panel. It checks that the server names this user as
 * the inviter, and that the code shows in the Latest code field and lands on the clipboard after
 * Copy. Sending by email must reuse the same cached code.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.hinted;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvitesCodeTest {

    @Test
    public void generateSendByEmailAndCopyTheCode() throws Exception {
        MainActivity activity = AccountProfileTest.accountPanel("invgen");
        View panel = activity.contentLayout;
        press(panel, "Generate code");
        waitFor(() -> activity.draftText.equals("Invitation code generated and cached."));
        String code = activity.latestInviteCode.code;
        // The status is fetched with no session, as an anonymous lookup.
        assertEquals(activity.username, TestAccounts.call("GET", "/api/invite/status/" + code, null, null).getString("inviter_username"));
        assertEquals(code, hinted(panel, "Latest code").getText().toString());
        press(panel, "Copy");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        hinted(panel, "Recipient email").setText("friend@mail.test");
        press(panel, "Send by email");
        waitFor(() -> activity.draftText.equals("Invitation email sent and code cached."));
        // Sending by email must not replace the cached code with a new one.
        assertEquals(code, activity.latestInviteCode.code);
    }
}
