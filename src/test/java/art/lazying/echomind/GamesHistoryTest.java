/*
 * Checks the history list of GameActivity for a DM challenge room. A friend posts a result with an
 * English-to-Korean language direction, then the inviter opens that room directly by intent.
 * Tapping the listed match restores the answer language and shows a status line.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FriendsTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.find;
import static art.lazying.echomind.GamesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.ui.AiConsent;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamesHistoryTest {

    /** A DM challenge room, made by me over my friends socket. */
    static String dmRoom(Account me, Account friend) throws Exception {
        // The socket belongs to me, so the invite is sent as me to the friend.
        Peer socket = new Peer(me);
        // The invite names both the DM and the friend, and asks for one easy blossom round; the
        // reply of the same type carries the new room id.
        socket.send(new JSONObject().put("type", "game_invite").put("dm_id", dmId(me, friend)).put("group_id", "").put("friend_id", friend.id)
                .put("game", "blossom").put("difficulty", "easy").put("rounds", 1).put("client_nonce", "n1"));
        return socket.next("game_invite", null).getString("room_id");
    }

    @Test
    public void showsPreviousMatchesAndRestoresALanguageDirection() throws Exception {
        Account me = account("ghist");
        Account friend = account("ghistf");
        befriend(me, friend);
        String room = dmRoom(me, friend);
        // The result is posted by the friend yet is expected in my history for the room. Its score
        // is 300 and its accuracy 0.75, which the row shows as 75%.
        call(friend, "POST", "/api/games/result", new JSONObject().put("client_result_id", "r1").put("room_id", room)
                .put("stats", new JSONObject().put("score", 300).put("accuracy", 0.75).put("correct", 3).put("total", 4))
                .put("payload", new JSONObject().put("languages", new JSONObject().put("question", "en").put("answer", "ko"))));
        // GameActivity is opened directly rather than through MainActivity, so the session is
        // written into the echomind_native preferences first to sign it in as me.
        RuntimeEnvironment.getApplication().getSharedPreferences("echomind_native", 0).edit().putString("session_id", me.session).commit();
        AiConsent.permissionGranted.set(true);

        GameActivity game = GamesTestSupport.open(GameActivity.createIntent(RuntimeEnvironment.getApplication(), room, "blossom"));
        assertEquals("Open challenge", game.primaryButton.getText().toString());
        // For an existing room, the difficulty spinner is disabled.
        assertFalse(game.difficultySpinner.isEnabled());
        // The row is laid out as the game mark, then the question and answer language names, then
        // score · accuracy percent.
        String row = "\uD83C\uDF38 English → 한국어   300 · 75%";
        waitFor(() -> find(game.historyList, row) != null);
        click(game.historyList, row);
        // Tapping the row selects the spinner index of "ko" within languageCodes, which is the
        // answer language saved in the result payload.
        assertEquals(MainActivity.indexOfString(MainActivity.languageCodes, "ko", 0), game.answerLanguageSpinner.getSelectedItemPosition());
        assertEquals("Language direction restored. Start a fresh cached round when ready.", game.statusView.getText().toString());
    }
}
