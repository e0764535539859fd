/*
 * Builds one post that carries a quote, a link preview, Friends visibility, an image and a
 * transcribed voice note, sends it, and checks what the server stored. It then checks that a post
 * written offline is kept and later synced. After sending, the test also checks that the outbox
 * queue and the composer are empty.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FeedTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import app.ui.Post;
import app.ui.TranscriptionTask;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedComposeTest {

    /**
     * Returns the first of the current user's posts, in postsById value order, whose content
     * starts with text, or null while none has arrived.
     */
    static Post mine(MainActivity activity, String text) {
        for (Post post : activity.postsById.values()) {
            if (post.userId == activity.currentUserId && post.content.startsWith(text)) return post;
        }
        return null;
    }

    @Test
    public void aPostWithImageVoiceLinkAndQuoteGoesOutThroughTheOutbox() throws Exception {
        JSONObject quoted = post(TestAccounts.signUp(TestAccounts.newUsername("fcq")), "Worth quoting", "public");
        String session = TestAccounts.signedIn("fcp");
        MainActivity activity = openFeed(session);

        click(card(activity, quoted.getInt("id")), "Quote");
        waitFor(() -> activity.quotedPost != null);
        activity.messageInput.setText("https://example.org/learning-notes Practising verbs today");
        // Idling one second of main-looper time lets delayed work on the typed link run before the
        // wait for activeThread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> activity.activeThread != null);
        click(activity.visibilityRow, "Friends");
        File image = File.createTempFile("photo", ".jpg");
        Files.write(image.toPath(), new byte[] {1, 2, 3, 4});
        activity.onPostImagePicked(Uri.fromFile(image));
        File voice = File.createTempFile("note", ".m4a");
        Files.write(voice.toPath(), new byte[] {5, 6, 7});
        // The 3 bytes written above give the "Voice note of 3 bytes" text appended to the
        // composer.
        activity.backgroundExecutor.execute(new TranscriptionTask(activity, voice, session, 2000L));
        waitFor(() -> activity.pendingItems.size() == 1);
        assertTrue(activity.messageInput.getText().toString().endsWith("Voice note of 3 bytes"));

        activity.postButton.performClick();
        waitFor(() -> mine(activity, "https://example.org") != null && !activity.chatsRefreshInFlight);
        JSONObject sent = TestAccounts.call("GET", "/api/social/post?post_id=" + mine(activity, "https://example.org").postId, session, null).getJSONObject("post");
        assertEquals("friends", sent.getString("visibility"));
        assertEquals(quoted.getInt("id"), sent.getJSONObject("quote").getInt("id"));
        assertEquals("https://example.org/learning-notes", sent.getJSONObject("link_preview").getString("url"));
        // The two media entries are the picked image and the voice note file.
        assertEquals(2, sent.getJSONArray("media").length());
        assertEquals("", activity.messageInput.getText().toString());
        // The outbox queue under this session's scope key must be empty once the post is
        // confirmed.
        assertTrue(activity.chatSyncHelper.readQueue(activity.buildScopeKey(session)).isEmpty());

        offline(session, true);
        activity.messageInput.setText("Written while offline");
        activity.postButton.performClick();
        // While offline, the post stays on the device and draftText reports it; after
        // refreshPostsIfDue, the sync message counts it.
        waitFor(() -> activity.draftText.startsWith("Saved offline."));
        assertEquals("Saved offline. 1 post is safe on this device and waiting to sync.", activity.draftText);
        offline(session, false);
        activity.refreshPostsIfDue();
        waitFor(() -> mine(activity, "Written while offline") != null);
        assertEquals("1 queued post synced.", activity.draftText);
    }
}
