/*
 * Checks two group rules that the server enforces, as seen through the app: an account outside a
 * group cannot read or post to it, and a member who is not the owner cannot delete it. The first
 * test opens the thread directly and expects the send to stay in the local outbox, marked
 * rejected, with nothing reaching the group. The second expects the menu listener to open no
 * dialog. It then expects a background task carrying the "Group deleted." message to end in an
 * owner-only refusal, with the group still listed for its owner.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import app.ui.GameInviteHandler;
import app.ui.GroupMenuClickListener;
import app.ui.GroupSummary;
import app.ui.QueuedMessage;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupsRulesTest {

    @Test
    public void aRefusedSendStaysLocalMarkedRejected() throws Exception {
        String owner = TestAccounts.signedIn("gowner");
        String groupId = createGroup(owner, "Closed");
        String sessionId = TestAccounts.signedIn("goutsider");
        MainActivity activity = open(sessionId);
        // The summary is built by hand from the group id and the owner's id, so the thread opens
        // without the group being in this account's list.
        activity.openGroupThread(new GroupSummary(groupId, "Closed", userId(owner), new ArrayList()), null, 0);
        waitFor(() -> "This account cannot read this group history.".equals(activity.groupStatus));
        activity.groupMessageInput.setText("let me in");
        click(activity.contentLayout, "Send");
        waitFor(() -> "Group send stayed local. Reconnect and retry.".equals(ShadowToast.getTextOfLatestToast()));
        // The message stays in the thread list flagged failed. The outbox entry under this
        // session's scope key keeps the reason, prefixed with "Rejected: ".
        assertTrue(activity.groupMessages.get(0).failed);
        QueuedMessage queued = activity.messageStore.readOutbox(activity.buildScopeKey(sessionId)).get(0);
        assertTrue(queued.lastError.startsWith("Rejected: "));
        // Reading as the owner confirms that the refused text never reached the group.
        assertEquals(0, messages(owner, groupId).length());
    }

    @Test
    public void onlyTheOwnerMayDeleteAGroup() throws Exception {
        String owner = TestAccounts.signedIn("gboss");
        String sessionId = TestAccounts.signedIn("gadmin");
        String groupId = createGroup(owner, "Kept", userId(sessionId));
        MainActivity activity = open(sessionId);
        GroupSummary group = activity.findThreadByKey(groupId);
        Dialog before = ShadowDialog.getLatestDialog();
        // The listener is clicked with 14 as its number; the latest dialog must still be the same
        // object as before, so no dialog was opened.
        new GroupMenuClickListener(activity, group, 14).onClick(null);
        assertSame(before, ShadowDialog.getLatestDialog());
        // Running the task directly still goes to the server, and the run must end in a toast
        // containing "Only the owner".
        activity.startBackgroundTask(group, new GameInviteHandler(activity, group, 2), "Group deleted.");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Only the owner"));
        // The owner has just this one group, so index 0 must still be its id.
        assertEquals(groupId, TestAccounts.call("GET", "/api/groups/list", owner, null).getJSONArray("groups").getJSONObject(0).getString("id"));
    }
}
