package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import app.ui.AiConsent;
import app.ui.WordPair;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** Steps the games tests share: games opened from MainActivity, round sets, answers and results. */
final class GamesTestSupport {

    private GamesTestSupport() {
    }

    /** The signed-in app's header link "Games", as the user opens it. */
    static GameActivity openGames() throws Exception {
        AiConsent.permissionGranted.set(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GroupsTestSupport.waitFor(() -> main.authState == 3);
        click(main.getWindow().getDecorView(), "Games");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /** Frames (the falling buttons) run only as the test moves the clock. */
    static GameActivity open(Intent intent) throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        ShadowChoreographer.setPaused(true);
        waitFor(() -> !game.busy);
        return game;
    }

    /** Taps a setup button and waits for the round set. */
    static void start(GameActivity game, String button) throws Exception {
        click(game.setupPanel, button);
        waitFor(() -> game.roundSet != null && !game.busy);
    }

    /** Taps the right or a wrong falling option of the current word round. */
    static void answer(GameActivity game, boolean right) {
        WordPair pair = game.roundSet.blossomRounds.get(game.roundIndex);
        for (Button option : game.optionButtons) {
            if (option.getText().toString().equals(pair.answer) == right) {
                option.performClick();
                return;
            }
        }
        throw new AssertionError("no option");
    }

    /** Waits as GroupsTestSupport.waitFor does, moving the paused frame clock a millisecond a step. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(1);
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Moves the clock in 10 ms steps, so frames and timers run in between. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(Math.min(10, ms - t), TimeUnit.MILLISECONDS);
        }
    }

    /** Plays a round set of one word, answered right, and waits for its sync. */
    static GameActivity playOneWord() throws Exception {
        GameActivity game = openGames();
        game.roundsSpinner.setSelection(0);
        start(game, "Start");
        answer(game, true);
        idle(900);
        waitFor(() -> "Result synced".contentEquals(game.syncButton.getText()));
        return game;
    }

    /** A room of the user's on the stand-in. */
    static JSONObject room(String session, String game, int rounds) throws Exception {
        return TestAccounts.call("POST", "/api/games/room", session, new JSONObject().put("solo", true).put("game", game).put("rounds", rounds))
                .getJSONObject("room");
    }
}
