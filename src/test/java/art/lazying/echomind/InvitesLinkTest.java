/*
 * Checks invite links from both the signed-out and the signed-in side. A code made by another
 * account is checked on the create-account form, then arrives by a link to the configured origin,
 * and that link fills in the sign-up form. A group invite code must match the expected format and
 * join a signed-in user to the group, and it must count as one use on the owner's side.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.hinted;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.text;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InvitesLinkTest {

    /**
     * Posts the body to the generate endpoint as that session and returns only the code string.
     */
    static String generate(String sessionId, JSONObject body) throws Exception {
        return TestAccounts.call("POST", "/api/invite/generate", sessionId, body).getString("code");
    }

    @Test
    public void registerFormChecksTheCodeAndALinkOpensSignUpWithIt() throws Exception {
        String owner = TestAccounts.signUp(TestAccounts.newUsername("invown"));
        String code = generate(owner, new JSONObject().put("max_uses", 3));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        press(activity.tabBar, "Settings");
        press(activity.contentLayout, "Create account");
        hinted(activity.contentLayout, "Invitation code").setText(code);
        press(activity.contentLayout, "Check code");
        // Check code must show a line naming the code and the inviter's @ handle.
        waitFor(() -> text(activity.contentLayout, "Invitation " + code + " from @") != null);
        // The origin comes from the echomind.origin system property, and the code is the last path
        // segment.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("echomind.origin") + "/invite/" + code)));
        // linkStatus must show the same summary line when the code arrives by the link.
        waitFor(() -> activity.linkStatus.getText().toString().startsWith("Invitation " + code + " from @"));
        press(activity.contentLayout, "Sign up with this invitation");
        assertEquals(code, hinted(activity.contentLayout, "Invitation code").getText().toString());
    }

    @Test
    public void groupLinkJoinsTheGroupAndOpensIt() throws Exception {
        String owner = TestAccounts.signUp(TestAccounts.newUsername("invgrp"));
        String groupId = GroupsTestSupport.createGroup(owner, "Hikers");
        String code = generate(owner, new JSONObject().put("auto_group", true).put("auto_group_id", groupId));
        // A group invite code is "g-" followed by exactly 16 letters, digits, underscores or
        // hyphens.
        assertTrue(code.matches("g-[A-Za-z0-9_-]{16}"));
        String sessionId = TestAccounts.signedIn("invjoin");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.authState == 3);
        // Here the code rides in the invite query parameter on the origin's root, not in the path.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("echomind.origin") + "/?invite=" + code)));
        waitFor(() -> text(activity.contentLayout, "Hikers") != null);
        press(activity.contentLayout, "Join group");
        waitFor(() -> activity.screenMode == 5 && activity.activeGroup != null && groupId.equals(activity.activeGroup.id));
        assertTrue(TestAccounts.call("GET", "/api/groups/list", sessionId, null).toString().contains(groupId));
        // Joining through the link must count as exactly one use in the owner's usage data.
        assertEquals(1, TestAccounts.call("GET", "/api/invite/usage/" + code, owner, null).getInt("used_count"));
    }
}
