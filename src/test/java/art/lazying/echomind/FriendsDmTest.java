/*
 * Robolectric tests drive MainActivity's friend DM thread against a live server and check each
 * step twice: in the activity's in-memory state and in the server's stored thread. Accounts are
 * signed up and befriended through FriendsTestSupport over the API. The app is then opened with
 * open and openThread, which wait for the first sync and the friends socket that the later steps
 * depend on. The helpers work together: send types into the DM input and taps Send, last reads the
 * tail of dmMessages, and stored reads the thread as one participant sees it on the server.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FriendsTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.dialog;
import static art.lazying.echomind.GroupsTestSupport.find;
import static art.lazying.echomind.GroupsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import app.ui.AiConsent;
import app.ui.ChatMessage;
import app.ui.QueuedMessage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsDmTest {

    /** The server's copy of the newest message with this text in the thread, or null. */
    static JSONObject stored(Account reader, Account friend, String text) {
        // Any failure, including a thread that cannot be opened yet, ends in null, so this can sit
        // inside waitFor conditions that simply retry until the server has the message.
        try {
            JSONArray messages = call(reader, "GET", "/api/friends/dm/open?friend_id=" + friend.id, null).getJSONArray("messages");
            // Scans from the end, so when the same text was sent more than once the newest copy is
            // returned.
            for (int i = messages.length() - 1; i >= 0; i--) {
                if (text.equals(messages.getJSONObject(i).optString("content"))) {
                    return messages.getJSONObject(i);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static ChatMessage last(MainActivity activity) {
        // Needs a non-empty dmMessages; with an empty list the index would be -1 and get throws.
        return activity.dmMessages.get(activity.dmMessages.size() - 1);
    }

    static void send(MainActivity activity, String text) {
        activity.dmMessageInput.setText(text);
        // The Send button is looked up inside contentLayout, so the thread view must be the one
        // shown.
        click(activity.contentLayout, "Send");
    }

    @Test
    public void threadOpensLoadsOlderAndSendsTextImageVoiceWithRetryAndDiscard() throws Exception {
        Account me = account("fdm");
        Account bob = account("fdmbob");
        befriend(bob, me);
        String dm = dmId(bob, me);
        // Bob posts 35 messages, more than the 30 the first load shows, so exactly 5 are left for
        // the older page.
        for (int i = 1; i <= 35; i++) {
            call(bob, "POST", "/api/friends/dm/send", new JSONObject().put("dm_id", dm).put("text", "b" + i).put("client_message_id", "cb" + i));
        }
        MainActivity activity = open(me);
        openThread(activity, bob);
        assertEquals(30, activity.dmMessages.size());
        click(activity.contentLayout, "Load older messages");
        // 30 first-page messages plus 5 older ones give 35, and dmHasMore going false confirms
        // there is no further page.
        waitFor(() -> activity.dmMessages.size() == 35 && !activity.dmHasMore);

        // The first send goes out while the friends socket is open. closeSockets before the second
        // forces another path, and both copies must reach the server and clear pending.
        send(activity, "over the socket");
        waitFor(() -> stored(bob, me, "over the socket") != null && !last(activity).pending);
        activity.closeSockets();
        send(activity, "over https");
        waitFor(() -> stored(bob, me, "over https") != null && !last(activity).pending);

        Uri image = Uri.parse("content://picked.test/dm.jpg");
        // Three bytes are registered under a content Uri and handed back as a picked-image result;
        // the server then holds a message whose content is "Image".
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        activity.onActivityResult(41025, Activity.RESULT_OK, new Intent().setData(image));
        waitFor(() -> stored(bob, me, "Image") != null && !last(activity).pending);
        File voice = File.createTempFile("dm-voice", ".m4a");
        Files.write(voice.toPath(), new byte[] {7, 7, 7, 7});
        activity.connecting = true;
        activity.uploadVoiceRecording(voice, "native-voice-test", null);
        // The stored text reports the 4 bytes written above, and the wait also requires the
        // temporary recording file to have been deleted.
        waitFor(() -> stored(bob, me, "Voice message (4 bytes)") != null && !last(activity).pending && !voice.exists());

        // Reconnects repeatedly until the socket is open again, since closeSockets left it closed.
        waitFor(() -> {
            activity.connectFriendsSocket();
            return activity.socketClient != null && activity.socketClient.isOpen();
        });
        // Pointing dmId at a thread the server does not know makes both following sends fail; the
        // wait checks the last two entries are both marked failed.
        activity.dmId = "dm-unknown";
        send(activity, "retry me");
        send(activity, "discard me");
        waitFor(() -> activity.dmMessages.get(activity.dmMessages.size() - 2).failed && last(activity).failed);
        activity.dmId = dm;
        // Retry is tapped in the failed message's own row, and only after dmId is back on the real
        // thread, so this resend lands on the server.
        click((View) find(activity.contentLayout, "retry me").getParent(), "Retry send");
        waitFor(() -> stored(bob, me, "retry me") != null);
        // Discarding removes the bubble, and the loop then checks that the outbox stored under
        // this session's key no longer holds that text.
        click((View) find(activity.contentLayout, "discard me").getParent(), "\u2715");
        assertNull(find(activity.contentLayout, "discard me"));
        for (QueuedMessage entry : activity.messageStore.readOutbox(activity.storeKey(me.session))) {
            assertTrue(!"discard me".equals(entry.content));
        }
    }

    @Test
    public void messageMenuQuotesReactsEditsUnsendsEnhancesAndBlocks() throws Exception {
        Account me = account("fmenu");
        Account bob = account("fmenubob");
        befriend(bob, me);
        call(bob, "POST", "/api/friends/dm/send", new JSONObject().put("dm_id", dmId(bob, me)).put("text", "hello from bob").put("client_message_id", "h1"));
        MainActivity activity = open(me);
        AiConsent.permissionGranted.set(true);
        openThread(activity, bob);

        // Quote attaches Bob's message to the next send, so the stored reply carries it under
        // quote.content.
        messageMenu(activity, "hello from bob", "Quote");
        send(activity, "my reply");
        waitFor(() -> stored(me, bob, "my reply") != null && !last(activity).pending);
        assertEquals("hello from bob", stored(me, bob, "my reply").getJSONObject("quote").getString("content"));
        messageMenu(activity, "hello from bob", "React");
        // Picking the reaction from the dialog must leave exactly one reaction on Bob's stored
        // message.
        click(dialog().getWindow().getDecorView(), "\uD83D\uDC4D");
        waitFor(() -> stored(me, bob, "hello from bob").optJSONArray("reactions").length() == 1);
        // Edit loads the reply into the input; Save edit must change the text both on the server
        // and on screen.
        messageMenu(activity, "my reply", "Edit");
        activity.dmMessageInput.setText("my reply, edited");
        click(activity.contentLayout, "Save edit");
        waitFor(() -> stored(me, bob, "my reply, edited") != null && find(activity.contentLayout, "my reply, edited") != null);
        messageMenu(activity, "my reply, edited", "Unsend");
        // After Unsend the edited text is gone from both the server and the view.
        waitFor(() -> stored(me, bob, "my reply, edited") == null && find(activity.contentLayout, "my reply, edited") == null);

        // With one enhancement language set, the refetch adds a line of the form "[japanese] "
        // plus the original text.
        activity.settingsStore.setDmEnhancementLanguagesJson("[\"japanese\"]");
        messageMenu(activity, "hello from bob", "Refetch enhancement");
        waitFor(() -> find(activity.contentLayout, "[japanese] hello from bob") != null);
        // The line disappears at once after Hide enhancements, so no wait is needed before the
        // assert.
        click(activity.contentLayout, "Hide enhancements");
        assertNull(find(activity.contentLayout, "[japanese] hello from bob"));

        messageMenu(activity, "hello from bob", "Block user");
        // Confirming the block dialog must leave one blocked user, close the thread (dmThread
        // null), and put Bob first in the server's block list.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.blockedUsers.size() == 1 && activity.dmThread == null);
        assertEquals(bob.id, call(me, "GET", "/api/safety/blocks", null).getJSONArray("blocked_users").getJSONObject(0).getInt("id"));
    }

    @Test
    public void friendIsChallengedFromTheThread() throws Exception {
        Account me = account("fgame");
        Account bob = account("fgamebob");
        befriend(bob, me);
        MainActivity activity = open(me);
        openThread(activity, bob);
        // The game button in the thread opens a confirm dialog; confirming ends in a toast naming
        // the friend.
        click(activity.contentLayout, "\uD83C\uDFAE");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the toast posted after the confirm exists before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Game challenge sent to " + bob.name + ".", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deltaSyncBringsAFriendsMessageIntoTheOpenThread() throws Exception {
        Account me = account("fsync");
        Account bob = account("fsyncbob");
        befriend(bob, me);
        MainActivity activity = open(me);
        openThread(activity, bob);
        // Bob's message goes in only over the API, so delta sync is the only way it can reach the
        // open thread.
        call(bob, "POST", "/api/friends/dm/send", new JSONObject().put("dm_id", activity.dmId).put("text", "Synced hello").put("client_message_id", "sync-hello"));
        activity.startDeltaSync(true, false);
        // The status text reports a single durable update, and the synced message must then be the
        // last one in the list.
        waitFor(() -> activity.draftText.equals("Messages are current \u00b7 1 durable update."));
        assertEquals("Synced hello", last(activity).content);
    }
}
