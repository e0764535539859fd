/*
 * Drives attachment handling in AgentActivity against the server. pick() plays the file chooser:
 * it opens the attach menu, takes its second item, registers the content under a content URI with
 * the shadow resolver and returns that URI as the chooser's result. The tests follow one file from
 * pending to sent, previewed and removed on the server, and check that leaving a thread discards
 * uploads still pending there. They also cover a recording stopped too soon and a voice file sent
 * with a note.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import art.lazying.echomind.agent.AgentActivity;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentAttachmentTest {

    static void pick(AgentActivity agent, String name, String content) {
        agent.attachButton.performClick();
        // Item 1 of the attach menu starts an activity for result, which is captured here so its
        // result can be delivered by hand.
        shadowOf(dialog()).clickOnItem(1);
        Intent chooser = shadowOf(agent).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://agent.test/" + name);
        // The stream is registered before the result is delivered, so it is in place whenever the
        // activity opens the URI.
        shadowOf(agent.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        shadowOf(agent).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void filesArePickedUploadedPreviewedAndRemoved() throws Exception {
        String sessionId = TestAccounts.signedIn("agfile");
        AgentTestSupport.thread(sessionId, "Files");
        AgentActivity agent = AgentTestSupport.open(sessionId);
        pick(agent, "notes.txt", "hello from a file");
        waitFor(() -> agent.pendingFiles.size() == 1 && !agent.busy);
        agent.inputField.setText("Please read my notes");
        agent.sendButton.performClick();
        // Two chat messages, the first carrying the attachment and the second the reply, plus an
        // empty pending list, show that the file went out with the text.
        waitFor(() -> !agent.busy && agent.chatMessages.size() == 2 && agent.pendingFiles.isEmpty());
        assertEquals("notes.txt", ((app.agent.ui.Attachment) agent.chatMessages.get(0).attachments.get(0)).displayName);
        ((View) find(agent.chatContent, "notes.txt").getParent()).performClick();
        // The preview opened by clicking the row that holds the file name must show the file's
        // text.
        waitFor(() -> find(dialog().getWindow().getDecorView(), "hello from a file") != null);
        dialog().dismiss();
        String sent = ((app.agent.ui.Attachment) agent.chatMessages.get(0).attachments.get(0)).id;
        click(agent.chatContent, "Remove private file");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal is confirmed in a dialog, and the id appearing in transcribedIds is the signal
        // to ask the server, which must then report no content.
        waitFor(() -> agent.transcribedIds.contains(sent));
        assertEquals("Attachment content not found.", TestAccounts.call("GET", "/api/agent/threads/" + agent.conversationId + "/attachments/" + sent + "/content", sessionId, null).getString("error"));

        pick(agent, "draft.md", "# later");
        waitFor(() -> agent.pendingFiles.size() == 1 && !agent.busy);
        // The × in the attachment row drops a file that was never sent.
        find(agent.attachmentRow, "\u00d7").performClick();
        waitFor(() -> agent.pendingFiles.isEmpty());
        assertNull(find(agent.attachmentRow, "draft.md"));
    }

    /** A file uploaded to the thread but never sent, as an earlier visit leaves it. */
    static void upload(String sessionId, String threadId, String name, String content) throws Exception {
        // Posts straight to the origin in echomind.origin, with the session id in both
        // X-Session-Id and Authorization, a random idempotency key and the file name URL-safe
        // Base64 encoded into a header.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("echomind.origin") + "/api/agent/threads/" + threadId + "/attachments").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Session-Id", sessionId);
        connection.setRequestProperty("Authorization", "Session " + sessionId);
        connection.setRequestProperty("Content-Type", "text/plain");
        connection.setRequestProperty("Idempotency-Key", "upload_" + UUID.randomUUID().toString().replace("-", ""));
        connection.setRequestProperty("X-EchoMind-Attachment-Name-B64", Base64.getUrlEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)));
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, connection.getResponseCode());
    }

    @Test
    public void leavingDiscardsTheAttachmentsLeftOnTheServer() throws Exception {
        String sessionId = TestAccounts.signedIn("agleave");
        String threadId = AgentTestSupport.thread(sessionId, "Leave");
        upload(sessionId, threadId, "left.txt", "left behind");
        AgentActivity agent = AgentTestSupport.open(sessionId);
        // The upload made before opening shows up in serverAttachments once the activity has
        // loaded the thread.
        waitFor(() -> agent.serverAttachments.size() == 1);
        agent.onBackPressed();
        // Back asks for confirmation, and accepting finishes the activity, after which the
        // thread's pending_attachments must be empty.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(agent::isFinishing);
        assertEquals(0, TestAccounts.call("GET", "/api/agent/threads/" + threadId, sessionId, null).getJSONArray("pending_attachments").length());
    }

    @Test
    public void aRecordingStartsAndVoiceMessagesGoThroughTheOutbox() throws Exception {
        String sessionId = TestAccounts.signedIn("agvoice");
        AgentTestSupport.thread(sessionId, "Voice");
        AgentActivity agent = AgentTestSupport.open(sessionId);
        // RECORD_AUDIO is granted on the application so the mic button can start a recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        agent.micButton.performClick();
        assertNotNull(agent.recorder);
        assertEquals("Recording\u2026 tap stop when finished.", agent.statusView.getText().toString());
        // Stopping at once gives a recording too short to keep, so the recorder is cleared and the
        // status asks for a longer take.
        agent.micButton.performClick();
        assertNull(agent.recorder);
        assertEquals("Record a little longer and try again.", agent.statusView.getText().toString());

        // A .m4a pick is sent as a voice message: the reply quotes the note, and the metadata
        // reports 20 bytes, the length of "recorded voice bytes".
        pick(agent, "memo.m4a", "recorded voice bytes");
        waitFor(() -> agent.pendingFiles.size() == 1 && !agent.busy);
        agent.inputField.setText("About the trip");
        agent.sendButton.performClick();
        // An empty messageItems list shows that nothing is left waiting to be sent.
        waitFor(() -> agent.chatMessages.size() == 2 && agent.messageItems.isEmpty());
        assertEquals("I received your voice message and your note: About the trip", agent.chatMessages.get(1).name);
        assertEquals("Voice message of 20 bytes", agent.chatMessages.get(0).metadata.values().iterator().next());
    }
}
