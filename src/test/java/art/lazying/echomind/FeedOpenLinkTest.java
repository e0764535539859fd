/*
 * Opens the feed from links. A view intent for /p/<id> with a comment_id loads that post's comment
 * panel down to a nested reply and shows the reply on the card. A /post/ link to an id the server
 * lacks leaves the posts open and names the post as unavailable in the title.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FeedTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import app.ui.DeepLink;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedOpenLinkTest {

    @Test
    public void aLinkOpensThePostAtItsReplyAndAMissingPostIsNamed() throws Exception {
        String author = TestAccounts.signUp(TestAccounts.newUsername("fla"));
        int postId = post(author, "Linked post", "public").getInt("id");
        int commentId = TestAccounts.call("POST", "/api/social/comment", author, new JSONObject().put("post_id", postId).put("content", "First comment")).getInt("comment_id");
        // parent_comment_id places replyId one level under commentId, so the link points below the
        // top level.
        int replyId = TestAccounts.call("POST", "/api/social/comment", author, new JSONObject().put("post_id", postId).put("content", "A reply")
                .put("parent_comment_id", commentId)).getInt("comment_id");
        MainActivity activity = openFeed(TestAccounts.signedIn("flv"));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/p/" + postId + "?comment_id=" + replyId)));
        String opened = "Opened post #" + postId + " at comment #" + replyId + ".";
        waitFor(() -> activity.titleText != null && opened.contentEquals(activity.titleText.getText()));
        assertTrue(activity.commentPanels.get(postId).holders.containsKey(replyId));
        assertTrue(find(card(activity, postId), "A reply") != null);

        // Calls handlePendingNavigation with the parsed link directly instead of going through an
        // intent.
        activity.handlePendingNavigation(DeepLink.parseUrl("http://localhost/post/999999999"));
        waitFor(() -> "Posts opened; post #999999999 is unavailable.".contentEquals(activity.titleText.getText()));
    }
}
