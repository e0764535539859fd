/*
 * Exercises a single group thread in MainActivity against the test server. It covers paging older
 * history, quoting and sending text, a member's message arriving by a delta pass after the socket
 * closes, queueing image and voice uploads, and retrying a failed send before reacting to it and
 * unsending it. Each test checks both the activity's in-memory message list and what the server's
 * messages endpoint returns, polling through waitFor. serverHas and check let those polls ask the
 * server without a thrown exception ending the wait early.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import app.ui.ChatMessage3;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GroupsThreadTest {

    /**
     * Scans the first 50 messages for one whose field equals value; optString reads fields without
     * throwing when one is absent.
     */
    static boolean serverHas(String sessionId, String groupId, String key, String value) throws Exception {
        JSONArray messages = messages(sessionId, groupId);
        for (int i = 0; i < messages.length(); i++) {
            if (value.equals(messages.getJSONObject(i).optString(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns any exception from the call into false, so a failed server request just means one more
     * polling round in waitFor.
     */
    static boolean check(java.util.concurrent.Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void opensThreadLoadsOlderAndSendsQuotedText() throws Exception {
        String member = TestAccounts.signedIn("gmember");
        String sessionId = TestAccounts.signedIn("gthread");
        String groupId = createGroup(sessionId, "Thread", userId(member));
        // 25 messages are posted as the other member, each with its own client_message_id: one
        // first page of 20 leaves 5 for Load older.
        for (int i = 1; i <= 25; i++) {
            TestAccounts.call("POST", "/api/groups/" + groupId + "/messages", member, new JSONObject().put("text", "m" + i).put("client_message_id", "c" + i));
        }
        MainActivity activity = open(sessionId);
        row(activity.contentLayout, "Thread").performClick();
        // The first load holds 20 of the 25 and flags that more remain; Load older then brings the
        // list to 25.
        waitFor(() -> activity.groupMessages.size() == 20 && activity.groupHistoryHasMore);
        click(activity.contentLayout, "Load older messages");
        waitFor(() -> activity.groupMessages.size() == 25);

        // Quote is searched only inside m25's parent, so the quote attaches to that message.
        click((View) find(activity.contentLayout, "m25").getParent(), "Quote");
        activity.groupMessageInput.setText("hello group");
        find(activity.contentLayout, "Send").performClick();
        // Right after Send, the new message is the last item and is still pending, before any
        // server reply.
        ChatMessage3 sending = activity.groupMessages.get(activity.groupMessages.size() - 1);
        assertTrue(sending.pending && "hello group".equals(sending.content));
        // Passes only once the server holds the text and the local copy is no longer pending.
        waitFor(() -> check(() -> serverHas(sessionId, groupId, "content", "hello group")) && !activity.groupMessages.get(activity.groupMessages.size() - 1).pending);
        JSONArray stored = messages(sessionId, groupId);
        // The newest stored message must carry the quoted m25 content.
        assertEquals("m25", stored.getJSONObject(stored.length() - 1).getJSONObject("quote").getString("content"));
    }

    @Test
    public void deltaPassBringsAMembersMessageIntoTheOpenThread() throws Exception {
        String member = TestAccounts.signedIn("gdmember");
        String sessionId = TestAccounts.signedIn("gdelta");
        String groupId = createGroup(sessionId, "Delta group", userId(member));
        MainActivity activity = open(sessionId);
        row(activity.contentLayout, "Delta group").performClick();
        // The thread must be on screen, its history loaded and its socket open, so that the close
        // below starts from a live connection.
        waitFor(() -> "thread".equals(activity.currentScreen) && !activity.groupHistoryLoading && activity.socketClient != null && activity.socketClient.isOpen());
        ((okhttp3.WebSocket) activity.socketClient.socket).close(1000, "gone");
        waitFor(() -> activity.socketClient == null);
        // The message is posted while no socket is open, so only the delta pass started next can
        // bring it into the thread.
        TestAccounts.call("POST", "/api/groups/" + groupId + "/messages", member, new JSONObject().put("text", "Sent while closed").put("client_message_id", "gd1"));
        activity.startDeltaSync(true, false);
        waitFor(() -> find(activity.contentLayout, "Sent while closed") != null);
    }

    @Test
    public void queuesImageAndVoiceLocallyThenUploadsThem() throws Exception {
        String sessionId = TestAccounts.signedIn("gmedia");
        String groupId = createGroup(sessionId, "Media");
        MainActivity activity = open(sessionId);
        row(activity.contentLayout, "Media").performClick();
        waitFor(() -> "thread".equals(activity.currentScreen));

        Uri image = Uri.parse("content://picked.test/photo.jpg");
        // The shadow resolver returns three bytes for this uri, so the app can read the picked
        // image.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] {4, 5, 6}));
        click(activity.contentLayout, "Image");
        // The Image button starts an activity for a result. Feeding RESULT_OK back with the uri
        // completes the pick.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // Waits until the server holds an image message and isCancelled is false.
        waitFor(() -> check(() -> serverHas(sessionId, groupId, "message_type", "image")) && !activity.isCancelled);
        assertEquals("Image is safe locally and queued for upload.", activity.groupStatus);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(activity.contentLayout, "Voice");
        // Bytes are written into the file the activity records to, so Stop has audio to queue.
        try (FileOutputStream out = new FileOutputStream(activity.groupAudioFile)) {
            out.write(new byte[] {7, 8, 9, 10});
        }
        click(activity.contentLayout, "Stop");
        waitFor(() -> check(() -> serverHas(sessionId, groupId, "message_type", "voice")));
        assertEquals("Voice is safe locally and queued for transcription.", activity.groupStatus);
        // Two messages, the second with a positive id, and no "Queued" label left mean both
        // uploads have been confirmed.
        waitFor(() -> activity.groupMessages.size() == 2 && activity.groupMessages.get(1).messageId > 0 && find(activity.contentLayout, "Queued") == null);
        // The voice bubble must offer Quote, just as a text message does.
        assertTrue(find((View) find(activity.contentLayout, "[Voice]").getParent(), "Quote") != null);
    }

    @Test
    public void retriesAFailedSendWithItsIdThenReactsAndUnsends() throws Exception {
        String sessionId = TestAccounts.signedIn("gretry");
        String groupId = createGroup(sessionId, "Resend group");
        MainActivity activity = open(sessionId);
        // A pending message with id -7 and a fixed client_message_id is written into the group
        // store before the thread opens; the thread must show it as Failed.
        activity.groupStore.saveGroupMessages(groupId, new ArrayList<>(Arrays.asList(ChatMessage3.fromJson(new JSONObject()
                .put("id", -7).put("content", "again").put("pending", true).put("timestamp", "Sending...")
                .put("metadata", new JSONObject().put("client_message_id", "native-message-retry1"))))));
        row(activity.contentLayout, "Resend group").performClick();
        waitFor(() -> find(activity.contentLayout, "Failed") != null);
        click(activity.contentLayout, "Retry");
        waitFor(() -> check(() -> serverHas(sessionId, groupId, "content", "again")) && find(activity.contentLayout, "React") != null);
        // The retried send must keep the client_message_id it was stored with.
        assertEquals("native-message-retry1", messages(sessionId, groupId).getJSONObject(0).getJSONObject("metadata").getString("client_message_id"));

        waitFor(() -> activity.socketClient != null && activity.socketClient.isOpen());
        click(activity.contentLayout, "React");
        // Picks the first reaction in the dialog; the server must then hold exactly one reaction.
        shadowOf(dialog()).clickOnItem(0);
        waitFor(() -> check(() -> messages(sessionId, groupId).getJSONObject(0).getJSONArray("reactions").length() == 1));
        click(activity.contentLayout, "\u22ef");
        // The menu items are searched by text, so Unsend is clicked wherever it sits in the list.
        shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf("Unsend"));
        // Unsend must empty both the server's list and the local one.
        waitFor(() -> check(() -> messages(sessionId, groupId).length() == 0) && activity.groupMessages.isEmpty());
    }
}
