/*
 * Exercises the Agent limits: message length, attachment count, image count and size, identifier
 * and cursor formats, audio outbox caps, and poll and retry backoff. Static checks on d_2 and
 * Attachment are called directly, while the UI checks and refresh tasks run on an AgentActivity
 * built by Robolectric. The failure helper turns a thrown exception into its message, so each
 * expected error text can be compared with assertEquals.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import androidx.activity.result.d_2;
import app.agent.http.AgentApiClient;
import app.agent.ui.AgentException;
import app.agent.ui.Attachment;
import app.agent.ui.AttachmentPayload;
import app.agent.ui.AudioOutbox;
import app.agent.ui.RefreshTask;
import app.agent.ui.ThreadSummary;
import art.lazying.echomind.TestAccounts;
import art.lazying.echomind.agent.AgentActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentRulesTest {

    /**
     * Runs the step and returns the message of any Exception it throws, or "" when it finishes
     * normally; Errors are not caught.
     */
    static String failure(ThrowingRunnable step) {
        try {
            step.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        return "";
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Builds an attachment object with the keys Attachment parsing reads; size is a long so values
     * past the int range fit.
     */
    static JSONObject attachment(String id, String kind, String name, String mime, long size) throws Exception {
        return new JSONObject().put("attachment_id", id).put("kind", kind).put("display_name", name).put("mime_type", mime)
                .put("size_bytes", size).put("created_at", "2025-01-01T00:00:00Z");
    }

    /**
     * Yields "att_" followed by n as 32 zero-padded lowercase hex digits, so id(1) ends in 31
     * zeros and a 1, giving distinct well-formed ids.
     */
    static String id(int n) {
        return String.format("att_%032x", n);
    }

    @Test
    public void messagesAreLimitedTo12000Characters() throws Exception {
        // Consent is granted first so sendMessage gets past the consent check to the length and
        // sign-in checks.
        AiConsent.permissionGranted.set(true);
        d_2 client = new d_2(new AgentApiClient(), new AccountStore(RuntimeEnvironment.getApplication()));
        char[] text = new char[12_001];
        Arrays.fill(text, 'a');
        // 12,001 characters fail the length check; exactly 12,000 pass it and then fail because no
        // account is signed in, which shows the limit is inclusive and is checked before sign-in.
        assertEquals("Enter a message of 12,000 characters or fewer.", failure(() -> client.sendMessage("thread01", new String(text), "request01", new ArrayList())));
        assertEquals("Sign in to use AI Agent.", failure(() -> client.sendMessage("thread01", new String(text, 0, 12_000), "request01", new ArrayList())));
    }

    @Test
    public void attachmentsAreLimitedByCountImagesAndSize() throws Exception {
        JSONArray five = new JSONArray();
        for (int i = 0; i < 5; i++) five.put(attachment(id(i), "text", "n" + i + ".txt", "text/plain", 10));
        // Five attachments are over the count limit, and the whole array yields null rather than a
        // shortened list.
        assertNull(d_2.parseAttachments(five));
        JSONArray images = new JSONArray();
        for (int i = 0; i < 3; i++) images.put(attachment(id(i), "image", "p" + i + ".png", "image/png", 10));
        assertNull(d_2.parseAttachments(images));
        // 20,000,000 + 14,000,000 = 34,000,000 bytes exceeds the 33,554,432-byte (32 MiB) total,
        // while one of these PDFs with one image is accepted below.
        JSONArray heavy = new JSONArray().put(attachment(id(1), "pdf", "a.pdf", "application/pdf", 20_000_000)).put(attachment(id(2), "pdf", "b.pdf", "application/pdf", 14_000_000));
        assertNull(d_2.parseAttachments(heavy));
        assertEquals(2, d_2.parseAttachments(new JSONArray().put(heavy.get(0)).put(images.get(0))).size());
        // 5,242,880 bytes (5 MiB) is the inclusive text limit; one byte more is refused.
        assertTrue(d_2.isWithinSizeLimit(5_242_880L, "text/plain") && !d_2.isWithinSizeLimit(5_242_881L, "text/plain"));
        // Images are allowed up to 20,971,520 bytes (20 MiB), and a zero size is refused.
        assertTrue(d_2.isWithinSizeLimit(20_971_520L, "image/png") && !d_2.isWithinSizeLimit(0L, "image/png"));
        // An unexpected extra key makes the parse return null.
        assertNull(Attachment.parse(attachment(id(1), "text", "a.txt", "text/plain", 10).put("extra", 1)));

        AgentActivity agent = Robolectric.buildActivity(AgentActivity.class).setup().get();
        // checkLimits takes file count, image count and total bytes, and returns the first broken
        // rule's message or "" when all hold.
        assertEquals("You can attach up to four files.", agent.checkLimits(5, 0, 0));
        assertEquals("You can attach up to two images.", agent.checkLimits(3, 3, 0));
        assertEquals("Attachments must total 32 MB or less.", agent.checkLimits(2, 0, 33_554_433L));
        // Four files, two images and exactly 32 MiB are all at their inclusive limits and pass.
        assertEquals("", agent.checkLimits(4, 2, 33_554_432L));
    }

    @Test
    public void idsAndCursorsAreChecked() throws Exception {
        assertEquals("The Agent conversation identifier is invalid.", failure(() -> d_2.validateId("abc", "conversation")));
        // The accepted id comes back trimmed.
        assertEquals("thread01", d_2.validateId(" thread01 ", "conversation"));
        // A lone zero, a leading zero, a 20-digit value and a non-digit are refused, while ""
        // means no cursor and is returned as is.
        for (String cursor : new String[] {"0", "007", "12345678901234567890", "4a"}) {
            assertEquals("Conversation history cursor is invalid.", failure(() -> d_2.validateCursor(cursor)));
        }
        assertEquals("", d_2.validateCursor(""));
        assertEquals("42", d_2.validateCursor("42"));
        assertEquals("The Agent attachment identifier is invalid.", failure(() -> d_2.validateAttachmentId("att_ABC")));
        assertNull(ThreadSummary.parse(new JSONObject().put("thread_id", "-thread01")));
        assertNotNull(ThreadSummary.parse(new JSONObject().put("thread_id", "thread01")));
    }

    @Test
    public void theAudioOutboxKeepsItsCaps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each run its own outbox name, so no queue state is shared
        // between runs.
        AudioOutbox outbox = new AudioOutbox(context, "caps-" + System.nanoTime());
        File voice = File.createTempFile("voice", ".m4a");
        Files.write(voice.toPath(), new byte[] {1, 2, 3});
        String upload = "upload_" + "0".repeat(32);
        ArrayList<AttachmentPayload> twoBig = new ArrayList<>(Arrays.asList(
                new AttachmentPayload(null, "a.m4a", "audio/mp4", 17_000_000L, upload, ""), new AttachmentPayload(null, "b.m4a", "audio/mp4", 17_000_000L, upload, "")));
        // Two 17,000,000-byte entries total 34,000,000 bytes and are refused with the limit
        // message, the same text used below for a payload with no audio MIME type.
        assertEquals("Audio queue limit reached", failure(() -> outbox.enqueue("thread01", "", twoBig)));
        ArrayList<AttachmentPayload> noAudio = new ArrayList<>(Collections.singletonList(new AttachmentPayload(voice, "a.txt", "text/plain", 3L, upload, "")));
        assertEquals("Audio queue limit reached", failure(() -> outbox.enqueue("thread01", "", noAudio)));
        ArrayList<AttachmentPayload> one = new ArrayList<>(Collections.singletonList(new AttachmentPayload(voice, "a.m4a", "audio/mp4", 3L, upload, "")));
        // Twelve entries fill the queue; the thirteenth gets a different message and the stored
        // count stays at 12.
        for (int i = 0; i < 12; i++) outbox.enqueue("thread01", "note " + i, one);
        assertEquals("Audio queue is full", failure(() -> outbox.enqueue("thread01", "one more", one)));
        assertEquals(12, outbox.readQueue().size());
    }

    @Test
    public void pollsBackOffToThirtySecondsAndReset() throws Exception {
        TestAccounts.signedIn("agpoll");
        AgentActivity agent = Robolectric.buildActivity(AgentActivity.class).setup().get();
        // The interval doubles from 5 seconds and is capped at 30 seconds.
        long[] expected = {5000L, 10000L, 20000L, 30000L, 30000L};
        for (long interval : expected) {
            // Each task uses the activity's current generation and conversation; with the sixth
            // argument true every run lengthens pollIntervalMs, and the run with false below
            // resets it to 2500.
            new RefreshTask(agent, agent.refreshGeneration, agent.conversationId, null, null, true, false).run();
            assertEquals(interval, agent.pollIntervalMs);
        }
        new RefreshTask(agent, agent.refreshGeneration, agent.conversationId, null, null, false, false).run();
        assertEquals(2500L, agent.pollIntervalMs);
        for (long interval : expected) {
            // DispatchTask2 runs move retryDelayMs through the same 5 s to 30 s sequence.
            new DispatchTask2(agent, agent.refreshGeneration, agent.conversationId, null, 8).run();
            assertEquals(interval, agent.retryDelayMs);
        }
    }
}
