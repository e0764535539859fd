/*
 * Checks how a group game invite that arrives over a friend's socket is answered. It is declined
 * once and then played, and each answer is read back as a game_invite_response frame on the
 * friend's socket.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FriendsTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesAnswerTest {

    @Test
    public void aReceivedGroupChallengeIsDeclinedThenPlayed() throws Exception {
        Account me = account("ganswer");
        Account friend = account("ganswerf");
        befriend(me, friend);
        String group = GroupsTestSupport.createGroup(me.session, "Club", friend.id);
        MainActivity activity = GroupsTestSupport.open(me.session);
        // The app's socket must be open before the friend sends, or the invite would have nowhere
        // to arrive.
        waitFor(() -> activity.socketClient != null && activity.socketClient.isOpen());
        Peer friendSocket = new Peer(friend);
        JSONObject invite = new JSONObject().put("type", "game_invite").put("group_id", group).put("game", "blossom").put("difficulty", "normal").put("rounds", 3);

        friendSocket.send(invite);
        waitFor(() -> activity.gameInvites.containsKey(group));
        click(activity.contentLayout, "Decline");
        // Decline answers with accept set to false.
        assertFalse(friendSocket.next("game_invite_response", null).getBoolean("accept"));

        friendSocket.send(invite);
        // The repeated invite brings the friend's socket a game_invite frame carrying the room_id
        // that Play must pass on.
        String room = friendSocket.next("game_invite", null).getString("room_id");
        waitFor(() -> activity.gameInvites.containsKey(group));
        click(activity.contentLayout, "Play");
        // Play answers accept true, starts an activity with that room_id and makes the group
        // active.
        assertTrue(friendSocket.next("game_invite_response", null).getBoolean("accept"));
        assertEquals(room, shadowOf(activity).getNextStartedActivity().getStringExtra("room_id"));
        assertEquals(group, activity.activeGroup.id);
    }
}
