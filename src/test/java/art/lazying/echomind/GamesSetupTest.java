/*
 * Walks the GameActivity setup panel: mode buttons, difficulty, rounds and answer language. Start
 * is first refused without AI consent and then succeeds with it. The resulting round set, its
 * option labels and the room difficulty saved on the server are then checked against those
 * choices.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GamesTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.ui.AiConsent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesSetupTest {

    @Test
    public void picksModeDifficultyRoundsAndLanguagesThenStarts() throws Exception {
        String session = TestAccounts.signedIn("gsetup");
        GameActivity game = openGames();
        click(game.setupPanel, "\uD83E\uDD4B Syntax Kata");
        assertEquals("syntaxkata", game.gameMode);
        // After switching to Syntax Kata, the rounds spinner is at position 0.
        assertEquals(0, game.roundsSpinner.getSelectedItemPosition());
        click(game.setupPanel, "\uD83C\uDF38 Blossom Battle");
        // Difficulty position 2 maps to "hard" and rounds position 1 to three rounds, as the round
        // set assertions below show.
        game.difficultySpinner.setSelection(2);
        game.roundsSpinner.setSelection(1);
        game.answerLanguageSpinner.setSelection(MainActivity.indexOfString(MainActivity.languageCodes, "ko", 0));

        // With consent off, Start ends in a status message and builds no round set; waitFor is
        // used because the refusal arrives asynchronously.
        AiConsent.permissionGranted.set(false);
        click(game.setupPanel, "Start");
        waitFor(() -> "AI processing permission has not been granted".contentEquals(game.statusView.getText()));
        AiConsent.permissionGranted.set(true);
        start(game, "Start");

        assertEquals("blossom", game.roundSet.room.gameType);
        assertEquals("hard", game.roundSet.room.difficulty);
        assertEquals(3, game.roundSet.blossomRounds.size());
        assertEquals("ko", game.roundSet.answerLanguage);
        String word = game.roundSet.blossomRounds.get(0).question;
        assertNotNull(find(game.gameArea, word));
        // With answer language ko, one option is labelled with the question word followed by "
        // (ko)".
        assertTrue(game.optionButtons.stream().anyMatch(b -> b.getText().toString().equals(word + " (ko)")));
        // history.sessionId is the room id, and the server copy of that room holds the chosen
        // difficulty.
        assertEquals("hard", TestAccounts.call("GET", "/api/games/room/" + game.history.sessionId, session, null)
                .getJSONObject("room").getString("difficulty"));
    }
}
