/*
 * Plays both game modes end to end with the frame clock paused, so timing is moved only by idle. A
 * blossom round set covers a right answer, a wrong answer and a timeout. A syntax kata set covers
 * a wrong chip that is undone and then a completed sentence. Each test checks the summary, the
 * per-round log in pendingResult and that the result syncs.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GamesTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesPlayTest {

    @Test
    public void playsABlossomRoundSetRightWrongAndTimedOut() throws Exception {
        TestAccounts.signedIn("gblossom");
        GameActivity game = openGames();
        // Position 1 gives three rounds here: roundIndex reaches 2 and the summary reads 1/3.
        game.roundsSpinner.setSelection(1);
        start(game, "Start");

        answer(game, true);
        assertEquals("Correct.", game.feedbackView.getText().toString());
        // 900 ms lets the feedback pause end so the next round becomes current before answer reads
        // roundIndex.
        idle(900);
        answer(game, false);
        assertTrue(game.feedbackView.getText().toString().startsWith("Not quite: "));
        idle(900);
        assertEquals(2, game.roundIndex);
        // The third round gets no tap at all, and 3600 ms of clock lets its timer run out.
        idle(3600);
        assertTrue(game.feedbackView.getText().toString().startsWith("Time is up: "));
        idle(900);

        // One correct answer out of three gives score 100, and 1/3 shows as 33%.
        assertNotNull(find(game.gameArea, "Score 100 · Accuracy 33% · 1/3"));
        JSONArray log = game.pendingResult.payload.getJSONArray("rounds");
        assertTrue(log.getJSONObject(0).getBoolean("correct"));
        assertFalse(log.getJSONObject(1).getBoolean("correct"));
        // A timed-out round logs pick as JSON null instead of a chosen option.
        assertTrue(log.getJSONObject(2).isNull("pick"));
        waitFor(() -> "Result synced".contentEquals(game.syncButton.getText()));
    }

    @Test
    public void buildsASentenceAndUndoesARedChip() throws Exception {
        String session = TestAccounts.signedIn("gkata");
        String group = GroupsTestSupport.createGroup(session, "Study");
        // This group message gives the kata its sentence material; the first sentence, "We study
        // together every day", is the one the round asks for.
        TestAccounts.call("POST", "/api/groups/" + group + "/messages", session,
                new JSONObject().put("text", "We study together every day. I like green tea.").put("client_message_id", "m1"));
        GameActivity game = openGames();
        click(game.setupPanel, "\uD83E\uDD4B Syntax Kata");
        start(game, "Start");
        assertNotNull(find(game.gameArea, "We study together every day"));

        // Tapping "day" first is out of order, so it is placed as a red chip.
        click(game.tokenRow, "day");
        assertEquals("Tap the red chip to undo it.", game.feedbackView.getText().toString());
        // Index 0 of placedTokens is that red chip; tapping it removes the chip and re-enables the
        // "day" token.
        game.placedTokens.get(0).performClick();
        assertEquals("Token removed. Continue building the sentence.", game.feedbackView.getText().toString());
        assertTrue(find(game.tokenRow, "day").isEnabled());
        for (String word : new String[] {"We", "study", "together", "every", "day"}) {
            click(game.tokenRow, word);
        }
        assertEquals("Sentence complete.", game.feedbackView.getText().toString());
        // 550 ms is enough for the completed round to move on to the summary.
        idle(550);

        // The undone wrong chip still leaves the round counted correct at 100%, but it is recorded
        // as one mistake in the round log.
        assertNotNull(find(game.gameArea, "Score 100 · Accuracy 100% · 1/1"));
        assertEquals(1, game.pendingResult.payload.getJSONArray("rounds").getJSONObject(0).getInt("mistakes"));
        waitFor(() -> "Result synced".contentEquals(game.syncButton.getText()));
    }
}
