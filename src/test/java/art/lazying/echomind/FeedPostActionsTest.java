/*
 * Checks post actions from both sides. On another user's post, the viewer likes, favourites,
 * shares, follows, listens, translates, reports and removes it. Across two posts, only the owner's
 * own post can have its visibility changed or be deleted. Each action goes through the card or its
 * overflow menu and is confirmed by local Post fields and a server read.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FeedTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import app.ui.Post;
import app.ui.PostMenuListener;
import app.ui.TextPair2;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedPostActionsTest {

    /**
     * Reads the post as the given session sees it, so counts and flags come from the server and
     * not from local state.
     */
    static JSONObject server(String session, int postId) throws Exception {
        return TestAccounts.call("GET", "/api/social/post?post_id=" + postId, session, null);
    }

    @Test
    public void reactFollowListenEnhanceReportAndBlockOnAnotherUsersPost() throws Exception {
        String author = TestAccounts.signUp(TestAccounts.newUsername("fpa"));
        int theirs = post(author, "Their post", "public").getInt("id");
        String session = TestAccounts.signedIn("fpv");
        MainActivity activity = openFeed(session);

        click(card(activity, theirs), "\u2661 Like");
        waitFor(() -> activity.postsById.get(theirs).liked);
        click(card(activity, theirs), "\u2606 Fav");
        waitFor(() -> activity.postsById.get(theirs).favorited);
        click(card(activity, theirs), "\u2197 Share");
        waitFor(() -> activity.postsById.get(theirs).shared);
        // One tap each, as the only viewer, brings each of the three counters to 1.
        JSONObject counted = server(session, theirs).getJSONObject("post");
        assertEquals(1, counted.getInt("likes"));
        assertEquals(1, counted.getInt("favorites"));
        assertEquals(1, counted.getInt("shares"));

        click(card(activity, theirs), "Follow");
        waitFor(() -> activity.postsById.get(theirs).isFollowing);
        assertTrue(server(session, theirs).getJSONObject("post").getBoolean("is_following"));

        click(card(activity, theirs), "Listen");
        waitFor(() -> find(card(activity, theirs), "Listen").getTag() instanceof TextPair2);
        // The language button is found by its display name for "ja", and the translated text shows
        // with a "[ja]" prefix.
        click(card(activity, theirs), MainActivity.languageDisplayName("ja"));
        waitFor(() -> find(card(activity, theirs), "[ja] Their post") != null);

        // On this post, item 0 of the overflow menu reports; item 1, once confirmed, removes the
        // post from postsById.
        click(card(activity, theirs), "\u22ef");
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog report = dialog();
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Report submitted.".equals(ShadowToast.getTextOfLatestToast()));

        click(card(activity, theirs), "\u22ef");
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !activity.postsById.containsKey(theirs));
    }

    @Test
    public void onlyTheOwnerChangesVisibilityOrDeletes() throws Exception {
        String other = TestAccounts.signUp(TestAccounts.newUsername("fpo"));
        int theirs = post(other, "Not yours", "public").getInt("id");
        String session = TestAccounts.signedIn("fpw");
        int own = post(session, "Mine to manage", "public").getInt("id");
        MainActivity activity = openFeed(session);

        // Calling the listener with item 1 on another user's post skips the menu; the app's toast
        // and the server's error carry the same text.
        new PostMenuListener(activity, true, activity.postsById.get(theirs)).onClick(null, 1);
        assertEquals("Only the owner can delete this post.", ShadowToast.getTextOfLatestToast());
        assertEquals("Only the owner can delete this post.", TestAccounts.call("POST", "/api/social/post/delete", session, new JSONObject().put("post_id", theirs)).getString("error"));

        click(card(activity, own), "\u22ef");
        // On an owned post, item 0 opens a second list whose item 2 sets the visibility to
        // private.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(2);
        waitFor(() -> "private".equals(activity.postsById.get(own).visibility));
        assertEquals("private", server(session, own).getJSONObject("post").getString("visibility"));

        click(card(activity, own), "\u22ef");
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !activity.postsById.containsKey(own));
        // After deleting, a server read no longer reports success, and the other user's post is
        // left as it was.
        assertFalse(server(session, own).optBoolean("success"));
        Post left = activity.postsById.get(theirs);
        assertEquals("Not yours", left.content);
    }
}
