/*
 * Publishing a post should end with the reward pill visible and reading "+5 EchoMind points", and
 * with authClient's pending collection empty once the receipt is confirmed.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FeedTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedRewardTest {

    @Test
    public void aConfirmedReceiptShowsThePoints() throws Exception {
        String session = TestAccounts.signedIn("frw");
        MainActivity activity = openFeed(session);
        activity.messageInput.setText("A post worth points");
        activity.postButton.performClick();
        waitFor(() -> activity.rewardPill.getVisibility() == View.VISIBLE);
        assertEquals("+5 EchoMind points", activity.rewardPill.getText().toString());
        assertTrue(activity.authClient.pending.isEmpty());
    }
}
