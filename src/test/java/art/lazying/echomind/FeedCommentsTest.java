/*
 * Walks a viewer through comment actions on another user's post: posting, liking, replying,
 * editing, enhancing, listening, deleting, reporting the author's comment, and a comment queued
 * offline and replayed later. The post and the author's comment are made by direct server calls.
 * The viewer's app is driven through the panel's views, and each step waits until panel state or a
 * server read agrees.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FeedTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import app.ui.CommentPanel;
import app.ui.InputPanelState;
import app.ui.TextPair2;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedCommentsTest {

    @Test
    public void commentReplyLikeEditEnhanceListenDeleteReportAndReplay() throws Exception {
        String author = TestAccounts.signUp(TestAccounts.newUsername("fca"));
        int postId = post(author, "Comment on me", "public").getInt("id");
        String session = TestAccounts.signedIn("fcv");
        MainActivity activity = openFeed(session);

        click(card(activity, postId), "Comments \u00b7 0");
        // Opening the card's comments button creates the panel that commentPanels keeps under the
        // post id.
        CommentPanel panel = activity.commentPanels.get(postId);
        waitFor(() -> panel.loaded && !panel.loading);
        panel.input.setText("First!");
        panel.sendButton.performClick();
        waitFor(() -> panel.holders.size() == 1 && "Comment posted.".contentEquals(panel.statusText.getText()));
        // With one holder, the iterator's first value is the comment just posted.
        InputPanelState mine = panel.holders.values().iterator().next();

        mine.primaryButton.performClick();
        waitFor(() -> mine.holder.liked && mine.holder.likes == 1);
        mine.secondaryButton.performClick();
        mine.inputField.setText("A reply");
        mine.sendButton.performClick();
        // The reply counts as sent once selectedIds holds one entry and ready is false; the
        // server's replies list then holds exactly one.
        waitFor(() -> mine.selectedIds.size() == 1 && !mine.ready);
        assertEquals(1, TestAccounts.call("GET", "/api/social/comment/replies?comment_id=" + mine.holder.commentId, session, null).getJSONArray("replies").length());

        click(mine.container, "\u22ef");
        // On the viewer's own comment, overflow item 0 opens the edit dialog, and item 1 further
        // down deletes after confirmation.
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog edit = dialog();
        firstInput(edit.getWindow().getDecorView()).setText("First, edited");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "First, edited".contentEquals(mine.statusText.getText()));

        click(mine.container, "Enhance");
        waitFor(() -> find(mine.container, "[ja] First, edited") != null);
        click(mine.container, "Listen");
        waitFor(() -> find(mine.container, "Listen").getTag() instanceof TextPair2);

        click(mine.container, "\u22ef");
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !panel.holders.containsKey(mine.holder.commentId));
        assertEquals("Comment deleted.", ShadowToast.getTextOfLatestToast());

        // The author adds this comment directly on the server, and handleMessageTap on the post is
        // followed by a wait until the panel holds it; on another user's comment, item 0 reports.
        int theirs = TestAccounts.call("POST", "/api/social/comment", author, new JSONObject().put("post_id", postId).put("content", "Theirs")).getInt("comment_id");
        activity.handleMessageTap(postId);
        waitFor(() -> panel.holders.containsKey(theirs));
        click(panel.holders.get(theirs).container, "\u22ef");
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Report submitted.".equals(ShadowToast.getTextOfLatestToast()));

        // While the account is offline the comment is saved on the device. Once it is back online,
        // refreshPostsIfDue replays it, the title reports the count, the replay flag is cleared,
        // and the server's comment list holds the text.
        offline(session, true);
        panel.input.setText("Queued comment");
        panel.sendButton.performClick();
        waitFor(() -> panel.statusText.getText().toString().startsWith("Saved offline."));
        offline(session, false);
        activity.refreshPostsIfDue();
        waitFor(() -> "1 queued comment synced.".contentEquals(activity.titleText.getText()));
        assertFalse(activity.commentReplayRunning);
        assertTrue(TestAccounts.call("GET", "/api/social/comments?post_id=" + postId, session, null).toString().contains("Queued comment"));
    }
}
