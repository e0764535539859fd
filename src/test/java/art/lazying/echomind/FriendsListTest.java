/*
 * Tests the friends tab's request and block flows end to end. Accounts act on the server through
 * the API, the activity is driven by taps and dialogs, and each result is checked both in the
 * activity's lists and through API reads. tapInRow finds a person's row by the "@username" label
 * it shows and taps a button inside that row.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FriendsTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.dialog;
import static art.lazying.echomind.GroupsTestSupport.find;
import static art.lazying.echomind.GroupsTestSupport.firstInput;
import static art.lazying.echomind.GroupsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {

    static void tapInRow(MainActivity activity, String name, String button) {
        // The label's parent is the row, so the button search stays within that one person's
        // entry.
        click((View) find(activity.contentLayout, "@" + name).getParent(), button);
    }

    @Test
    public void requestsAreSentAnsweredAndFriendsPinnedAndAliased() throws Exception {
        Account me = account("flist");
        Account bob = account("fbob");
        Account carol = account("fcarol");
        Account dave = account("fdave");
        // Carol and Dave request before the app opens, so both arrive as incoming requests on the
        // first load.
        call(carol, "POST", "/api/friends/request", new JSONObject().put("username", me.name));
        call(dave, "POST", "/api/friends/request", new JSONObject().put("username", me.name));
        MainActivity activity = open(me);

        // The username for Add friend is typed into emailInput.
        activity.emailInput.setText(bob.name);
        click(activity.contentLayout, "Add friend");
        // One sent request (to Bob) and two incoming ones (Carol, Dave) must be listed.
        waitFor(() -> activity.sentFriendRequests.size() == 1 && activity.friendRequests.size() == 2);
        click(activity.contentLayout, "Requests");
        tapInRow(activity, carol.name, "Accept");
        waitFor(() -> activity.friends.size() == 1);
        click(activity.contentLayout, "Requests");
        tapInRow(activity, dave.name, "Reject");
        waitFor(() -> activity.friendRequests.isEmpty());
        click(activity.contentLayout, "Sent");
        tapInRow(activity, bob.name, "Cancel");
        waitFor(() -> activity.sentFriendRequests.isEmpty());
        // Only Carol is left as a friend after accept, reject and cancel, and Bob's incoming list
        // is empty because the request to him was cancelled.
        assertEquals(carol.id, call(me, "GET", "/api/friends/list", null).getJSONArray("friends").getJSONObject(0).getInt("id"));
        assertEquals(0, call(bob, "GET", "/api/friends/requests", null).getJSONArray("incoming").length());

        click(activity.contentLayout, "Friends (");
        ((View) find(activity.contentLayout, carol.name).getParent()).performLongClick();
        // The long-press menu is driven by position: item 1 pins the friend, item 2 opens the
        // alias dialog.
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(activity.isPinnedId(carol.id));
        ((View) find(activity.contentLayout, carol.name).getParent()).performLongClick();
        shadowOf(dialog()).clickOnItem(2);
        AlertDialog alias = dialog();
        // The alias typed here must come back from getFriendAlias and appear in the list.
        firstInput(alias.getWindow().getDecorView()).setText("Caro");
        alias.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Caro", activity.getFriendAlias(carol.id));
        assertTrue(find(activity.contentLayout, "Caro") != null);
    }

    @Test
    public void blockedUsersAreListedAndUnblocked() throws Exception {
        Account me = account("fblock");
        Account bob = account("fblocked");
        befriend(bob, me);
        MainActivity activity = open(me);
        // blockUser asks for confirmation first; once confirmed, Bob is in blockedUsers and no
        // longer among friends.
        activity.blockUser(bob.id, bob.name);
        AlertDialog confirm = dialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.blockedUsers.size() == 1 && activity.friends.isEmpty());
        JSONArray blocked = call(me, "GET", "/api/safety/blocks", null).getJSONArray("blocked_users");
        assertEquals(bob.id, blocked.getJSONObject(0).getInt("id"));

        // Tab 4 shows the block list; Unblock is tapped only after the list is current and no
        // longer loading.
        activity.showTab(4);
        waitFor(() -> activity.blockListCurrent && !activity.blockLoading);
        tapInRow(activity, bob.name, "Unblock");
        waitFor(() -> activity.blockedUsers.isEmpty());
        // The server's block list must be empty after the unblock.
        assertEquals(0, call(me, "GET", "/api/safety/blocks", null).getJSONArray("blocked_users").length());
    }
}
