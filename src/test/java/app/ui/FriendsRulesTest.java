/*
 * Robolectric tests pin three friends rules: the username pattern's shape, the message outbox's
 * capacity, id reuse and retry classification, and how a friend alias is cut to 64 code points or
 * cleared when blank.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.EditText;
import art.lazying.echomind.MainActivity;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsRulesTest {

    @Test
    public void usernamesStartWithALetterAndHaveThreeToThirtyTwoCharacters() {
        // bob_42 passes. The later cases show that the first character must be a letter, that
        // length runs from 3 to 32 ("a" plus 31 b's is 32 and passes, "a" plus 32 is 33 and
        // fails), and that a hyphen is not an allowed character.
        assertTrue(MainActivity.usernamePattern.matcher("bob_42").matches());
        assertTrue(MainActivity.usernamePattern.matcher("a" + "b".repeat(31)).matches());
        assertFalse(MainActivity.usernamePattern.matcher("4bob").matches());
        assertFalse(MainActivity.usernamePattern.matcher("bo").matches());
        assertFalse(MainActivity.usernamePattern.matcher("a" + "b".repeat(32)).matches());
        assertFalse(MainActivity.usernamePattern.matcher("bob-smith").matches());
    }

    @Test
    public void outboxHoldsAHundredMessagesAndRetriesOnlyPassingFailures() {
        MessageOutbox outbox = new MessageOutbox(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Fills the outbox to exactly 100 entries, each with its own client id.
        for (int i = 0; i < 100; i++) {
            outbox.enqueue(0, "rules", "dm", "7", "dm-1", "message " + i, "id-" + i);
        }
        // Enqueuing an existing id with identical content is accepted even when the outbox is
        // full, and returns the stored entry instead of adding a second one.
        assertEquals("message 5", outbox.enqueue(0, "rules", "dm", "7", "dm-1", "message 5", "id-5").content);
        try {
            // A new id at 100 entries throws an IllegalStateException whose message mentions
            // "full".
            outbox.enqueue(0, "rules", "dm", "7", "dm-1", "one more", "id-100");
            fail("a full outbox takes no more messages");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("full"));
        }
        try {
            // The same id with different content is refused, and the count stays at 100, so the
            // refused call wrote nothing.
            outbox.enqueue(0, "rules", "dm", "7", "dm-1", "other text", "id-5");
            fail("an id is never reused for other content");
        } catch (IllegalStateException expected) {
            assertEquals(100, outbox.readOutbox("rules").size());
        }
        // A network IOException and HTTP 429 and 503 count as retryable; 403 does not.
        assertTrue(MessageOutbox.isRetryable(new IOException("offline")));
        assertTrue(MessageOutbox.isRetryable(new HttpErrorException(429, "{}")));
        assertTrue(MessageOutbox.isRetryable(new HttpErrorException(503, "{}")));
        assertFalse(MessageOutbox.isRetryable(new HttpErrorException(403, "{}")));
    }

    @Test
    public void aliasesKeepSixtyFourCodePointsAndBlankClearsThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SenderInfo friend = new SenderInfo(9, "friend", 0, "");
        EditText input = new EditText(activity);
        // Seventy emoji, each a surrogate pair, make 140 chars; the saved alias keeps 64 code
        // points, which is 128 chars rather than 64.
        input.setText("\uD83D\uDE00".repeat(70));
        // onClick is called directly with a null dialog, so the save path runs without showing any
        // UI.
        new DialogActionListener(activity, input, friend, 1).onClick(null, 0);
        String alias = activity.getFriendAlias(9);
        assertEquals(64, alias.codePointCount(0, alias.length()));
        // Whitespace-only input clears the stored alias to the empty string.
        input.setText("  ");
        new DialogActionListener(activity, input, friend, 1).onClick(null, 0);
        assertEquals("", activity.getFriendAlias(9));
    }
}
