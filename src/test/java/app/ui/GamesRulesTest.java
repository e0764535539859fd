/*
 * Robolectric tests for the game rules: round-count clamping in GameConfig, per-difficulty answer
 * timeouts and chip-ordering feedback in GameActivity, EchoMindRepository's seven-day deck cache,
 * and a result outbox that keeps only what failed to sync. The room and play helpers build a
 * config and start a GameActivity on a prepared GameSession. play pauses the Choreographer, so the
 * timing tests move the main looper clock themselves.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import art.lazying.echomind.GameActivity;
import art.lazying.echomind.TestAccounts;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GamesRulesTest {

    /**
     * Builds a GameConfig with a round count of 1 and fixed remaining fields; only the id, game
     * and difficulty vary between tests.
     */
    static GameConfig room(String id, String game, String difficulty) {
        return new GameConfig(id, game, difficulty, 1, "", "", true, new ArrayList<>());
    }

    /** A game screen playing the given deck, without the server. */
    static GameActivity play(GameSession deck) {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // With the Choreographer paused, frame callbacks run only when the test advances time, so
        // animators stay visible in game.animators until they are cancelled.
        ShadowChoreographer.setPaused(true);
        // The deck is set before startRound reads roundSet; idling the looper afterwards runs the
        // UI work that startRound posted.
        game.roundSet = deck;
        game.startRound();
        ShadowLooper.idleMainLooper();
        return game;
    }

    @Test
    public void roundsAreClampedAndDefaultPerGame() throws Exception {
        // A value of 0 rises to the minimum of 1 and 50 falls to the maximum of 20; with no rounds
        // given, syntaxkata defaults to 1 and any other game to 5.
        assertEquals(1, GameConfig.fromJson(new JSONObject().put("rounds", 0)).roundCount);
        assertEquals(20, GameConfig.fromJson(new JSONObject().put("rounds", 50)).roundCount);
        assertEquals(1, GameConfig.fromJson(new JSONObject().put("game", "syntaxkata")).roundCount);
        assertEquals(5, GameConfig.fromJson(new JSONObject().put("game", "other")).roundCount);
    }

    @Test
    public void wordRoundsTimeOutPerDifficulty() {
        // Each pair holds a difficulty and its limit in ms: easy 12000, normal 8000, hard 5000.
        for (String[] limit : new String[][] {{"easy", "12000"}, {"normal", "8000"}, {"hard", "5000"}}) {
            GameActivity game = play(new GameSession(room("r", "blossom", limit[0]), "en", "ja",
                    Arrays.asList(new WordPair("moon", "tsuki"), new WordPair("sun", "hi")), null, null, null));
            // After 50 ms at least one animator is running; cancelling them keeps animation
            // callbacks out of the timing checks.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            assertFalse(game.animators.isEmpty());
            game.cancelAnimators();
            // At 50 + (limit − 250) = limit − 200 ms the round is still open, for example at 7800
            // ms on normal. The next 200 ms reach the limit exactly, and by then the timeout has
            // marked the round answered with a "Time is up" message.
            ShadowLooper.idleMainLooper(Long.parseLong(limit[1]) - 250, TimeUnit.MILLISECONDS);
            assertFalse(limit[0], game.answered);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertTrue(limit[0], game.answered && game.feedbackView.getText().toString().startsWith("Time is up"));
            // Clears this game's pending callbacks so its timers cannot fire during the next
            // difficulty's run.
            game.mainHandler.removeCallbacksAndMessages(null);
        }
    }

    @Test
    public void aChipIsGreenOnlyWhileEveryPlacedChipMatchesTheAnswerPrefix() {
        // The answer order is The, cat, sat, and the extra chip dog is offered alongside it.
        List<WordEntry> answer = Arrays.asList(new WordEntry("The", ""), new WordEntry("cat", ""), new WordEntry("sat", ""));
        GameActivity game = play(new GameSession(room("r", "syntaxkata", "normal"), "en", "en", null,
                Arrays.asList(new TokenQuestion(new ArrayList<>(Arrays.asList("the", "cat", "sat")), new ArrayList<>(answer),
                        new ArrayList<>(Arrays.asList(new WordEntry("dog", ""))))), null, null));
        // Placing cat first breaks the answer prefix; after The is added, the streak reads 2 and
        // the feedback tells the player to tap the red chip.
        chip(game, "cat").performClick();
        chip(game, "The").performClick();
        assertEquals(2, game.streak);
        assertEquals("Tap the red chip to undo it.", game.feedbackView.getText().toString());
        // Undoing the first placed chip brings chipsPlaced from 2 down to 0.
        game.placedTokens.get(0).performClick();
        assertEquals(0, game.chipsPlaced);
        // Placing The, cat, dog puts three chips down, with the third one wrong.
        for (String word : new String[] {"The", "cat", "dog"}) {
            chip(game, word).performClick();
        }
        assertEquals(3, game.chipsPlaced);
        // While a wrong chip is on the board, a further placement is refused and the count stays
        // at 3.
        chip(game, "sat").performClick();
        assertEquals(3, game.chipsPlaced);
        // Undoing dog at index 2 and then placing sat completes the sentence and scores one
        // correct answer.
        game.placedTokens.get(2).performClick();
        chip(game, "sat").performClick();
        assertEquals("Sentence complete.", game.feedbackView.getText().toString());
        assertEquals(1, game.correctCount);
    }

    /**
     * Finds the pool button whose text matches exactly, and throws an AssertionError naming the
     * word when there is none.
     */
    static Button chip(GameActivity game, String word) {
        for (int i = 0; i < game.tokenRow.getChildCount(); i++) {
            Button chip = (Button) game.tokenRow.getChildAt(i);
            if (chip.getText().toString().equals(word)) return chip;
        }
        throw new AssertionError(word);
    }

    @Test
    public void aDeckIsCachedForSevenDaysUnlessAFreshOneIsAsked() throws Exception {
        // Signs in a test account and grants the shared AI permission flag before any deck is
        // requested.
        String session = TestAccounts.signedIn("gdeck");
        AiConsent.permissionGranted.set(true);
        AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());
        EchoMindRepository repository = new EchoMindRepository(store);
        GameConfig room = repository.createPracticeRoom(2, "blossom", "easy");
        // The cache key is built from the room and the language pair.
        String key = EchoMindRepository.deckCacheKey(room, "en", "ja");
        // The first request is served by the server, whose first blossom question is "welcome",
        // and writes the deck to the cache; for a blossom room the cached JSON has an empty
        // syntax_rounds array.
        assertEquals("welcome", repository.prepareGameRound(room, "en", "ja", false).blossomRounds.get(0).question);
        JSONObject cached = new JSONObject(store.readGameCache(session, key));
        assertEquals(0, cached.getJSONArray("syntax_rounds").length());
        // Replaces the cached blossom rounds with a marker question, so later reads show whether
        // the deck came from the cache or the server.
        cached.put("blossom_rounds", new JSONArray().put(new JSONObject().put("question", "cached").put("answer", "c")));
        store.writeGameCache(session, key, cached.toString());

        assertEquals("cached", repository.prepareGameRound(room, "en", "ja", false).blossomRounds.get(0).question);
        // Passing true skips the cache and fetches again, which also overwrites the cached file;
        // that is why the marker is written back on the next line.
        assertEquals("welcome", repository.prepareGameRound(room, "en", "ja", true).blossomRounds.get(0).question);
        store.writeGameCache(session, key, cached.toString());
        File file = store.gameCacheFile(session, key);
        // Backdating the file by 8 days (8 × 24 × 3600 × 1000 ms) puts it past the seven-day
        // limit, so the next ordinary request fetches again.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        assertEquals("welcome", repository.prepareGameRound(room, "en", "ja", false).blossomRounds.get(0).question);
    }

    @Test
    public void theOutboxKeepsWhatDidNotSync() throws Exception {
        String session = TestAccounts.signedIn("goutbox");
        EchoMindRepository repository = new EchoMindRepository(new AccountStore(RuntimeEnvironment.getApplication()));
        // The synced result belongs to a real practice room; the lost result points at a room id
        // that the server does not know.
        RoundResult synced = new RoundResult(null, repository.createPracticeRoom(1, "blossom", "normal").sessionId, 100, 1, 500, 1, 1, null);
        RoundResult lost = new RoundResult(null, "room-missing", 0, 0, 500, 0, 1, null);
        // Both results start in the outbox.
        repository.saveResultOutbox(new ArrayList<>(Arrays.asList(synced, lost)));

        CountAndFlag first = repository.syncResult(synced);
        try {
            // Syncing the lost result fails with HTTP 404 and it stays queued, while the synced
            // result is removed, leaving only lost.
            repository.syncResult(lost);
            throw new AssertionError("synced a result without a room");
        } catch (HttpErrorException expected) {
            assertEquals(404, expected.code);
        }
        assertEquals(lost.clientResultId, repository.loadResultOutbox().get(0).clientResultId);
        assertEquals(1, repository.loadResultOutbox().size());
        // Syncing the same result again still succeeds and returns the same count, so a repeat
        // with the same client id is not counted twice; a result_<id> cache record marks it as
        // synced.
        assertTrue(repository.syncResult(synced).active);
        assertEquals(first.count, repository.syncResult(synced).count);
        assertTrue(new AccountStore(RuntimeEnvironment.getApplication()).readGameCache(session, "result_" + synced.clientResultId).contains("\"synced\":true"));
    }
}
