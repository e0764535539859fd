/*
 * Checks how GameActivity handles syncing a finished result. After a synced play, the outbox is
 * empty and a feedback receipt exists on the server. When the session is logged out before a
 * second result, that result stays in the local outbox and a retry keeps exactly one copy. Results
 * queued in the outbox before GameActivity opens are synced on start, and a toast reports how
 * many.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GamesTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.AccountStore;
import app.ui.EchoMindRepository;
import app.ui.RoundResult;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GamesResultTest {

    @Test
    public void syncsTheResultOrKeepsItInTheOutboxWithARetry() throws Exception {
        String session = TestAccounts.signedIn("gresult");
        GameActivity game = playOneWord();
        // After playOneWord the result has synced, so the outbox is empty, pendingIndex is
        // positive, sharing is enabled and the server holds one feedback receipt.
        assertTrue(game.gameRepository.loadResultOutbox().isEmpty());
        assertTrue(game.pendingIndex > 0 && game.shareToPostsButton.isEnabled());
        assertEquals(1, TestAccounts.call("GET", "/api/mascot/history?limit=200&offset=0", session, null).getJSONArray("feedback_receipts").length());

        click(game.gameArea, "Back to setup");
        start(game, "Start");
        answer(game, true);
        // Logging out on the server before the feedback pause ends makes the following sync fail
        // as not signed in.
        TestAccounts.call("POST", "/logout", session, new JSONObject());
        idle(900);
        waitFor(() -> "Retry result sync".contentEquals(game.retryButton.getText()));
        assertEquals("Result is safe in the local outbox. Not signed in.", game.statusView.getText().toString());
        click(game.gameArea, "Retry result sync");
        // Retrying while still logged out leaves a single outbox entry with the same
        // clientResultId, so a retry does not add a duplicate.
        waitFor(() -> game.retryButton.isEnabled() && !game.busy);
        assertEquals(game.pendingResult.clientResultId, game.gameRepository.loadResultOutbox().get(0).clientResultId);
        assertEquals(1, game.gameRepository.loadResultOutbox().size());
    }

    @Test
    public void queuedResultsSyncOnTheNextStart() throws Exception {
        String session = TestAccounts.signedIn("gqueue");
        EchoMindRepository repository = new EchoMindRepository(new AccountStore(RuntimeEnvironment.getApplication()));
        ArrayList<RoundResult> outbox = new ArrayList<>();
        // Each queued result gets its own fresh room.
        for (int i = 0; i < 2; i++) {
            outbox.add(new RoundResult(null, room(session, "blossom", 1).getString("id"), 100, 1, 900, 1, 1, new JSONObject()));
        }
        repository.saveResultOutbox(outbox);

        GameActivity game = openGames();
        // Opening GameActivity triggers the outbox sync, and the toast text includes the count 2.
        waitFor(() -> "2 queued game results were synced.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(game.gameRepository.loadResultOutbox().isEmpty());
        // Both queued results produced a feedback receipt on the server.
        assertEquals(2, TestAccounts.call("GET", "/api/mascot/history", session, null).getJSONArray("feedback_receipts").length());
    }
}
