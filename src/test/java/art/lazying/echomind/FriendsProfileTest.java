/*
 * Opens a friend's profile from the friends list and checks follow, unfollow and the followers
 * sheet against the server. following reads the viewer flag from the server so waitFor can poll
 * it.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FriendsTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.dialog;
import static art.lazying.echomind.GroupsTestSupport.find;
import static art.lazying.echomind.GroupsTestSupport.firstInput;
import static art.lazying.echomind.GroupsTestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import app.ui.DialogState;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsProfileTest {

    /**
     * Any error counts as not following, so a polling wait retries instead of failing.
     */
    static boolean following(Account me, Account bob) {
        try {
            return call(me, "GET", "/api/social/profile?user_id=" + bob.id, null).getJSONObject("viewer").getBoolean("following");
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void profileIsFollowedUnfollowedAndItsPeopleListed() throws Exception {
        Account me = account("fprofile");
        Account bob = account("fprobob");
        Account carol = account("fprocarol");
        befriend(bob, me);
        // Carol follows Bob so his followers list has one known entry.
        call(carol, "POST", "/api/social/follow", new JSONObject().put("user_id", bob.id));
        MainActivity activity = open(me);
        ((View) find(activity.contentLayout, bob.name).getParent()).performLongClick();
        // Item 3 of the long-press menu opens the profile; the wait needs a cached profile and a
        // "Profile synced" status.
        shadowOf(dialog()).clickOnItem(3);
        waitFor(() -> activity.cachedProfile != null && activity.profileStatusText.getText().toString().startsWith("Profile synced"));

        click(activity.actionBar, "Follow");
        // The action bar button toggles: its label reads Following after the follow and Follow
        // after the unfollow, matching the server each time.
        waitFor(() -> following(me, bob) && find(activity.actionBar, "Follow").getText().toString().equals("Following"));
        click(activity.actionBar, "Following");
        waitFor(() -> !following(me, bob) && find(activity.actionBar, "Follow").getText().toString().equals("Follow"));

        click(activity.actionBar, "Followers");
        DialogState sheet = activity.actionSheet;
        // Followers opens actionSheet; the wait needs the sheet not busy and Carol listed.
        waitFor(() -> !sheet.busy && find(sheet.list, "@" + carol.name) != null);
        // A filter that matches nobody hides Carol and shows the "No people" label.
        firstInput(sheet.dialog.getWindow().getDecorView()).setText("nobody-like-this");
        assertNull(find(sheet.list, "@" + carol.name));
        assertNotNull(find(sheet.label, "No people"));
    }
}
