/*
 * Checks that delta sync and socket events keep the loaded feed current. A like arrives through an
 * explicit delta sync, while a new comment and a deleted post reach the app with no call from the
 * test.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FeedTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest {

    @Test
    public void deltaSyncRefreshesCountsAndSocketEventsUpdateTheFeed() throws Exception {
        String other = TestAccounts.signUp(TestAccounts.newUsername("fso"));
        int gone = post(other, "Gone soon", "public").getInt("id");
        String session = TestAccounts.signedIn("fsy");
        int mine = post(session, "Sync me", "public").getInt("id");
        // Four newer posts put "Sync me" behind the first page, so the test loads the next page
        // before waiting for it.
        for (int i = 0; i < 4; i++) {
            post(other, "Newer " + i, "public");
        }
        MainActivity activity = openFeed(session);
        waitFor(() -> activity.draftText.startsWith("Cursor ") && activity.isSocketConnected());
        activity.loadNextPage();
        waitFor(() -> !activity.busy && activity.postsById.containsKey(mine));
        activity.refreshButton.performClick();
        waitFor(() -> !activity.busy);

        TestAccounts.call("POST", "/api/social/post/like", other, new JSONObject().put("post_id", mine));
        activity.startDeltaSync(true, false);
        waitFor(() -> activity.postsById.get(mine).likes == 1);
        // After the sync, draftText reads "Cursor <n> · <m> deltas" with m at least 1.
        assertTrue(activity.draftText.matches("Cursor \\d+ \u00b7 [1-9]\\d* deltas.*"));

        TestAccounts.call("POST", "/api/social/comment", other, new JSONObject().put("post_id", mine).put("content", "Nice"));
        // No sync is started here, so the count change has to come through the socket.
        waitFor(() -> activity.postsById.get(mine).commentCount == 1);
        assertTrue(find(card(activity, mine), "Comments \u00b7 1") != null);

        TestAccounts.call("POST", "/api/social/post/delete", other, new JSONObject().put("post_id", gone));
        waitFor(() -> !activity.postsById.containsKey(gone));
        assertEquals("Feed updated: a post was deleted on another device.", activity.titleText.getText().toString());
    }
}
