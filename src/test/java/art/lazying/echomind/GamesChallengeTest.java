/*
 * Exercises two ways a game challenge reaches another user. In the first, a challenge result is
 * shared as a post, and a second signed-in account plays it from its feed card. In the second,
 * invites are sent from a direct-message thread and from a group info dialog, and they arrive on
 * the friend's socket as game_invite messages. Server state is set up through call and the support
 * helpers before any activity opens, and the UI is then driven with click, dialog and waitFor.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FriendsTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.dialog;
import static art.lazying.echomind.GroupsTestSupport.find;
import static art.lazying.echomind.GamesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import app.ui.AiConsent;
import app.ui.SocialApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesChallengeTest {

    /** The feed's card of a shared post, on the posts tab. */
    static View card(MainActivity main, JSONObject post) {
        // The card is built from the parsed JSON on each call, so an edit to the post object
        // before a later call shows up only in the new card.
        View card = main.createPostCard(SocialApi.parsePost(post));
        // Adding the card to contentLayout puts it in the activity's view tree, where click and
        // find can reach its buttons.
        main.contentLayout.addView(card);
        return card;
    }

    @Test
    public void playsASharedChallengeFromAPostCard() throws Exception {
        Account owner = account("gowner");
        // The payload holds two rounds in order, and its first question, "lantern", is checked
        // after the challenge opens, so the shared challenge replays the saved rounds from the
        // start.
        String room = GamesTestSupport.room(owner.session, "blossom", 2).getString("id");
        JSONObject payload = new JSONObject().put("languages", new JSONObject().put("question", "en").put("answer", "fr"))
                .put("rounds", new JSONArray().put(new JSONObject().put("question", "lantern")).put(new JSONObject().put("question", "harbor")));
        int result = call(owner, "POST", "/api/games/result", new JSONObject().put("client_result_id", "c1").put("room_id", room)
                .put("stats", new JSONObject().put("score", 200).put("accuracy", 1).put("correct", 2).put("total", 2)).put("payload", payload)).getInt("result_id");
        // The result_id returned by the result call is what share/post turns into a post carrying
        // a game_share object.
        JSONObject post = call(owner, "POST", "/api/games/share/post", new JSONObject().put("result_id", result)).getJSONObject("post");
        // The second account is signed in and consent is granted before MainActivity is built, so
        // the activity starts as the player rather than the owner.
        TestAccounts.signedIn("gplayer");
        AiConsent.permissionGranted.set(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.authState == 3);

        click(card(main, post), "Play this challenge");
        // The click starts GameActivity asynchronously; peek leaves the intent queued so
        // getNextStartedActivity can still take it on the next line.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        GameActivity game = GamesTestSupport.open(shadowOf(main).getNextStartedActivity());
        // An opened shared challenge labels its primary button "Open challenge" instead of
        // "Start".
        assertEquals("Open challenge", game.primaryButton.getText().toString());
        GamesTestSupport.start(game, "Open challenge");
        assertEquals("lantern", game.roundSet.blossomRounds.get(0).question);

        // Overwriting the token on the same post JSON gives the next card a token the test expects
        // the server not to resolve, so that card shows the unavailable message.
        post.getJSONObject("game_share").put("token", "gone");
        View gone = card(main, post);
        click(gone, "Play this challenge");
        waitFor(() -> find(gone, "This shared challenge is no longer available.") != null);
    }

    @Test
    public void challengesFromADmAndAGroupReachTheStandIn() throws Exception {
        Account me = account("ginvite");
        Account friend = account("ginvitef");
        befriend(me, friend);
        MainActivity activity = FriendsTestSupport.open(me);
        openThread(activity, friend);
        Peer friendSocket = new Peer(friend);
        // One request and reply on the friend's socket before the invite makes sure that socket is
        // already receiving when the invite goes out.
        friendSocket.send(new JSONObject().put("type", "dm_fetch_older").put("dm_id", activity.dmId));
        friendSocket.next("dm_older", null);
        click(activity.contentLayout, "\uD83C\uDFAE");
        ((Spinner) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(2)).setSelection(4);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // next blocks until a message of type game_invite arrives on the friend's socket, skipping
        // nothing else the test checks.
        JSONObject invite = friendSocket.next("game_invite", null);
        assertEquals(activity.dmId, invite.getString("dm_id"));
        assertEquals(20, invite.getInt("rounds"));
        assertEquals(me.id, invite.getInt("from_user_id"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The room id in the friend's invite equals the extra on the GameActivity intent the
        // sender starts, so both sides land in the same room.
        assertEquals(invite.getString("room_id"), shadowOf(activity).getNextStartedActivity().getStringExtra("room_id"));

        String group = GroupsTestSupport.createGroup(me.session, "Club", friend.id);
        MainActivity owner = GroupsInfoTest.openInfo(me.session, "Club");
        // The group challenge goes over the owner's socket, so the test waits for it to open
        // before tapping Challenge.
        waitFor(() -> owner.socketClient != null && owner.socketClient.isOpen());
        click(owner.groupInfoDialog.getWindow().getDecorView(), "Challenge");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The same friend socket from the DM part receives the group invite, which carries
        // group_id instead of a DM id.
        assertEquals(group, friendSocket.next("game_invite", null).getString("group_id"));
    }
}
