/*
 * Checks the feed rules: word truncation of posts, the post and comment outbox caps, the media
 * quota, which HTTP failures are retried, and validation in the report dialog. The outboxes write
 * under fresh temporary directories so each test starts empty, and the report test drives a real
 * dialog built by Robolectric through the main looper.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import art.lazying.echomind.MainActivity;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    @Test
    public void postsKeepTheFirst140Words() {
        StringBuilder text = new StringBuilder();
        // 141 words separated by two spaces, with a newline after every tenth, so truncation must
        // handle mixed whitespace; keeping 140 makes "w140" the last word.
        for (int i = 1; i <= 141; i++) {
            text.append("w").append(i).append(i % 10 == 0 ? "\n" : "  ");
        }
        String kept = MainActivity.truncateWords(text.toString());
        assertEquals(140, MainActivity.countWords(kept));
        assertTrue(kept.endsWith("w140"));
        // Leading and trailing whitespace is dropped while the single inner space is kept.
        assertEquals("a b", MainActivity.truncateWords("  a b  "));
    }

    @Test
    public void thePostOutboxHoldsTwentyPostsAndItsMediaQuota() throws Exception {
        // Twenty posts fill the queue; the twenty-first throws IllegalStateException and the
        // stored count stays at 20.
        EchoMindRepository2 outbox = new EchoMindRepository2(Files.createTempDirectory("posts").toFile(), 1, null);
        for (int i = 0; i < 20; i++) {
            outbox.queuePost("owner", "Post " + i, "public", null, null, null, new ArrayList());
        }
        try {
            outbox.queuePost("owner", "One more", "public", null, null, null, new ArrayList());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("The offline post queue is full. Reconnect before adding another post.", e.getMessage());
        }
        assertEquals(20, outbox.readQueue("owner").size());
        File source = File.createTempFile("clip", ".m4a");
        // A 64-byte clip is staged with these arguments and refused with the per-account media
        // quota message.
        Files.write(source.toPath(), new byte[64]);
        TextPair media = new TextPair(new FileInputSource(source, 3), "clip.m4a", "audio/mp4");
        try {
            EchoMindRepository2.stagePostMedia(media, Files.createTempDirectory("stage").toFile(), "audio-0", false, 63);
            fail();
        } catch (IOException e) {
            assertEquals("Queued post media is limited to 128 MiB per account and environment.", e.getMessage());
        }
    }

    @Test
    public void theCommentOutboxDropsEntriesAfterFourteenDaysAndHoldsFifty() throws Exception {
        CommentOutbox outbox = new CommentOutbox((Object) Files.createTempDirectory("comments").toFile());
        // Fifteen days in milliseconds, older than the fourteen-day window, so the saved draft is
        // dropped and countQueued reports 0.
        long old = System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000;
        outbox.save("owner", new ArrayList<>(Collections.singletonList(new Draft("native-comment-old", 5, 0, "Old", old, 0, ""))));
        assertEquals(0, outbox.countQueued("owner"));
        // Fifty comments fill the outbox; the next enqueue throws and the count stays at 50.
        for (int i = 0; i < 50; i++) {
            outbox.enqueue("owner", 5, null, "Comment " + i);
        }
        try {
            outbox.enqueue("owner", 5, null, "One more");
            fail();
        } catch (IllegalStateException e) {
            assertEquals(50, outbox.countQueued("owner"));
        }
    }

    @Test
    public void onlyAuthTimeoutRateLimitServerAndNetworkErrorsAreRetried() {
        // Both classifiers retry 401, 408, 425, 429 and 5xx codes and refuse 400, 403, 404 and
        // 409; a plain IOException also counts as retryable for posts.
        for (int code : new int[] {401, 408, 425, 429, 500, 503}) {
            assertTrue(EchoMindRepository2.isError(new HttpErrorException(code, "")));
            assertTrue(CommentOutbox.isRetryable(new HttpErrorException(code, "")));
        }
        for (int code : new int[] {400, 403, 404, 409}) {
            assertFalse(EchoMindRepository2.isError(new HttpErrorException(code, "")));
            assertFalse(CommentOutbox.isRetryable(new HttpErrorException(code, "")));
        }
        assertTrue(EchoMindRepository2.isError(new IOException("offline")));
    }

    @Test
    public void theReportFormNeedsDetailsForOtherAndAtMost1000Characters() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.authState = 3;
        activity.reportContent(7, "post", "Report post");
        // The dialog is shown through the main looper, so it is idled before the latest dialog is
        // read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The form is the spinner's parent, with the reason spinner at child 0 and the details
        // field at child 1.
        ViewGroup form = (ViewGroup) ((ViewGroup) find(dialog.getWindow().getDecorView(), Spinner.class).getParent());
        Spinner reason = (Spinner) form.getChildAt(0);
        EditText details = (EditText) form.getChildAt(1);
        // The last reason is selected, which the error message below calls Other.
        reason.setSelection(MainActivity.REPORT_REASONS.length - 1);
        // Submitting with empty details puts the error on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Add details for Other.", String.valueOf(details.getError()));
        // 1001 characters is one over the limit.
        details.setText("x".repeat(1001));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Details must be 1000 characters or fewer.", String.valueOf(details.getError()));
        // The field stays enabled after a failed submit so the details can still be edited.
        assertTrue(details.isEnabled());
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when none matches.
     */
    static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
