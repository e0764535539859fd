/*
 * Drives the owner and member actions in a group's info dialog. openInfo opens a group's thread
 * and its info dialog. act taps a button, optionally fills an input or picks a list item, confirms
 * when a new dialog is showing, and waits for the toast. Server state is then read back with
 * group.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import app.ui.SenderInfo;
import java.io.ByteArrayInputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupsInfoTest {

    /**
     * Opens the group's row, waits for the thread screen, taps Info and returns once
     * groupInfoDialog is showing; other tests reuse this.
     */
    static MainActivity openInfo(String sessionId, String name) throws Exception {
        MainActivity activity = open(sessionId);
        row(activity.contentLayout, name).performClick();
        waitFor(() -> "thread".equals(activity.currentScreen));
        click(activity.contentLayout, "Info");
        waitFor(() -> activity.groupInfoDialog != null && activity.groupInfoDialog.isShowing());
        return activity;
    }

    /** Taps an info-dialog button, then confirms or picks in the dialog it opens, and waits for the toast. */
    static void act(MainActivity activity, String button, String input, int item, String toast) throws Exception {
        click(activity.groupInfoDialog.getWindow().getDecorView(), button);
        AlertDialog next = dialog();
        // When input is null, the text field is left untouched.
        if (input != null) {
            firstInput(next.getWindow().getDecorView()).setText(input);
        }
        // A negative item skips picking; after a pick the latest dialog may have changed, so it is
        // fetched again.
        if (item >= 0) {
            shadowOf(next).clickOnItem(item);
            next = dialog();
        }
        // When the latest dialog is the info dialog itself, there is no confirm dialog to press,
        // and the action proceeds straight to the toast.
        if (next != activity.groupInfoDialog) {
            next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The toast must match exactly, so an action that reports different text fails here by
        // timing out.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    static JSONObject group(String sessionId) throws Exception {
        // Returns the first group in the session's list; each caller's account belongs to just the
        // one group made in the test.
        return TestAccounts.call("GET", "/api/groups/list", sessionId, null).getJSONArray("groups").getJSONObject(0);
    }

    @Test
    public void ownerChangesTheGroupFromItsInfoDialog() throws Exception {
        // Usernames are created separately from sign-up so they can appear in the expected toast
        // texts.
        String memberName = TestAccounts.newUsername("ginfom");
        String member = TestAccounts.signUp(memberName);
        String friendName = TestAccounts.newUsername("ginfof");
        String friend = TestAccounts.signUp(friendName);
        String sessionId = TestAccounts.signedIn("ginfo");
        createGroup(sessionId, "Club", userId(member));
        MainActivity activity = openInfo(sessionId, "Club");
        // The friend is added locally so "Add members" lists it at index 0.
        activity.friends.add(new SenderInfo(userId(friend), "friend", 0, ""));

        act(activity, "Rename", "Book club", -1, "Group renamed.");
        act(activity, "My alias", "Host", -1, "Group alias saved.");
        // The button reads "on" and the action turns member invites off.
        act(activity, "Member invites: on", null, -1, "Member invites disabled.");
        act(activity, "Add members", null, 0, "Members added.");
        // Pick 0 in the admins list.
        act(activity, "Admins", null, 0, "Group admins updated.");
        Uri logo = Uri.parse("content://picked.test/club.png");
        shadowOf(activity.getContentResolver()).registerInputStream(logo, new ByteArrayInputStream(new byte[] {1, 2}));
        click(activity.groupInfoDialog.getWindow().getDecorView(), "Logo");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(logo));
        waitFor(() -> "Group logo updated.".equals(ShadowToast.getTextOfLatestToast()));
        // Item 1 in the remove list is the friend added earlier, as the toast's name shows.
        act(activity, "Remove member", null, 1, friendName + " removed.");
        // Item 0 in the transfer list is the original member, who becomes owner.
        act(activity, "Transfer ownership", null, 0, "Ownership transferred to " + memberName + ".");

        // The group is read as the member, who is now the owner.
        JSONObject group = group(member);
        assertEquals("Book club", group.getString("name"));
        assertFalse(group.getBoolean("allow_member_invites"));
        assertFalse(group.getString("logo_url").isEmpty());
        assertEquals(userId(member), group.getInt("owner_id"));
        // Two members remain after the friend was added and then removed.
        assertEquals(2, group.getJSONArray("members").length());
    }

    @Test
    public void memberLeavesAndOwnerDeletes() throws Exception {
        String member = TestAccounts.signedIn("gleave");
        String sessionId = TestAccounts.signedIn("gdelete");
        createGroup(sessionId, "Short lived", userId(member));
        MainActivity leaving = openInfo(member, "Short lived");
        act(leaving, "Leave", null, -1, "Left group.");
        // After leaving, the member's local groups list is empty.
        assertEquals(0, leaving.groups.size());

        MainActivity owner = openInfo(sessionId, "Short lived");
        act(owner, "Delete", null, -1, "Group deleted.");
        assertEquals(0, TestAccounts.call("GET", "/api/groups/list", sessionId, null).getJSONArray("groups").length());
        // Deleting returns the owner to the list screen.
        assertEquals("list", owner.currentScreen);
    }
}
