/*
 * After a one-word game, shares the result in two ways. Share to Posts asks for confirmation,
 * creates a post whose game_share names the game, and reports the post number in the status line.
 * The next button shares outward through a chooser intent carrying a text summary.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GamesTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesShareTest {

    @Test
    public void sharesTheResultToPostsAndToOtherApps() throws Exception {
        String session = TestAccounts.signedIn("gshare");
        GameActivity game = playOneWord();

        click(game.gameArea, "Share to Posts");
        AlertDialog confirm = dialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Shared to Posts".contentEquals(game.shareToPostsButton.getText()));
        String status = game.statusView.getText().toString();
        // The status line carries the post number, and stripping every non-digit from it leaves
        // the id used to fetch that post.
        assertTrue(status.matches("Shared as post #\\d+\\."));
        JSONObject post = TestAccounts.call("GET", "/api/social/posts?post_ids=" + status.replaceAll("\\D", ""), session, null)
                .getJSONArray("posts").getJSONObject(0);
        assertEquals("blossom", post.getJSONObject("game_share").getString("game"));

        // The view right after shareToPostsButton in gameArea is the outward share button, found
        // by position rather than by label.
        game.gameArea.getChildAt(game.gameArea.indexOfChild(game.shareToPostsButton) + 1).performClick();
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is built from score 100, the game name and the round count of 1.
        assertEquals("I scored 100 in Blossom Battle (1 rounds) on EchoMind.", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
