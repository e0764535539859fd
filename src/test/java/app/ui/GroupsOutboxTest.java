/*
 * Robolectric tests for the limits of the offline group-media queue in EchoMindRepository2, and
 * for which failures MessageOutbox treats as retryable. bytes builds a SocialApi source whose
 * stream yields size zero bytes without allocating them. refusal calls queueGroupMedia expecting
 * an IllegalStateException and returns the message of its cause when there is one, otherwise its
 * own message.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import art.lazying.echomind.MainActivity;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupsOutboxTest {

    static SocialApi bytes(long size) {
        return new SocialApi((InputSource) () -> new InputStream() {
            long left = size;

            @Override
            public int read() {
                // Counts down and returns -1 once size bytes have been read, so a stream of 12 MiB
                // + 1 bytes costs no memory.
                return left-- > 0 ? 0 : -1;
            }
        }, "photo.jpg", "image/jpeg");
    }

    static String refusal(EchoMindRepository2 outbox, SocialApi source) {
        try {
            outbox.queueGroupMedia("owner", "g1", "image", source);
        } catch (IllegalStateException e) {
            return e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        }
        fail("queued");
        return "";
    }

    @Test
    public void mediaOutboxRefusesLargeImagesAndMoreThanFiftyItems() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        EchoMindRepository2 outbox = new EchoMindRepository2(activity, 0);
        // 12 × 1024 × 1024 + 1 = 12,582,913 bytes is one byte over the 12 MiB limit.
        assertEquals("Choose a group image no larger than 12 MiB.", refusal(outbox, bytes(12L * 1024 * 1024 + 1)));
        for (int i = 0; i < 50; i++) {
            // Fifty one-byte images fill the queue; the 51st is refused even though it is only one
            // byte.
            outbox.queueGroupMedia("owner", "g1", "image", new SocialApi((InputSource) () -> new ByteArrayInputStream(new byte[] {1}), "p.jpg", "image/jpeg"));
        }
        assertEquals(50, outbox.readQueue("owner").size());
        assertTrue(refusal(outbox, bytes(1)).startsWith("The offline group media queue is full."));
    }

    @Test
    public void onlyAuthTimeoutRateLimitAndServerErrorsAreRetried() {
        // 401, 408, 425, 429, 500 and 503 are retryable, and so are IO errors; 400, 403, 404 and
        // 409 are not.
        for (int code : new int[] {401, 408, 425, 429, 500, 503}) {
            assertTrue(MessageOutbox.isRetryable(new HttpErrorException(code, "{}")));
        }
        for (int code : new int[] {400, 403, 404, 409}) {
            assertFalse(MessageOutbox.isRetryable(new HttpErrorException(code, "{}")));
        }
        assertTrue(MessageOutbox.isRetryable(new IOException("offline")));
    }
}
