/*
 * Switches the feed between channels and pages through the Following posts. It then reopens the
 * app while offline to check that the cached page of the last channel is shown.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FeedTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedTimelineTest {

    @Test
    public void feedsLoadAndPageAndTheCachedPageStaysOffline() throws Exception {
        String author = TestAccounts.signUp(TestAccounts.newUsername("ftla"));
        for (int i = 1; i <= 6; i++) {
            post(author, "Timeline post " + i, "public");
        }
        String viewer = TestAccounts.signedIn("ftlv");
        TestAccounts.call("POST", "/api/social/follow", viewer, new JSONObject().put("user_id", userId(author)));
        MainActivity activity = openFeed(viewer);

        click(activity.feedSwitch, "Friends");
        waitFor(() -> !activity.busy);
        assertEquals("friends", activity.currentChannel);
        // The viewer only follows the author, so the Friends channel shows no posts.
        assertTrue(activity.postsById.isEmpty());

        click(activity.feedSwitch, "Following");
        // The first Following page holds four of the six posts, newest first, and the next page
        // brings the remaining two.
        waitFor(() -> !activity.busy && activity.postsById.size() == 4);
        assertEquals(6, activity.friendsOffset);
        assertTrue(find(activity.composerLayout, "Timeline post 6") != null);
        activity.loadNextPage();
        waitFor(() -> !activity.busy && activity.postsById.size() == 6);
        assertTrue(find(activity.composerLayout, "Timeline post 1") != null);

        offline(viewer, true);
        // A new activity built while the account is offline restores the last channel and its
        // cached first page of four posts.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> again.authState == 3 && !again.busy && again.titleText.getText().toString().startsWith("Offline"));
        assertEquals("following", again.currentChannel);
        assertEquals(4, again.postsById.size());
        assertEquals("Offline. Showing cached Following posts.", again.titleText.getText().toString());
        offline(viewer, false);
    }
}
