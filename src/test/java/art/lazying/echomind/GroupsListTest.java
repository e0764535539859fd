/*
 * Drives the groups list against the test server, end to end. Two accounts create groups, and the
 * app opens on the groups tab. A second activity is started after a call that sets the feed
 * offline, and it must still show the two groups it already knew until Refresh brings in the newer
 * one. A long click then pins a group, and the header Refresh icon must pick up a group another
 * member added this user to and drop one they were removed from. Each step waits on activity state
 * through the shared helpers, so the order of server calls and clicks matters.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupsListTest {

    @Test
    public void listShowsCachedGroupsThenRefreshesAndPinsAGroup() throws Exception {
        String sessionId = TestAccounts.signedIn("glist");
        String other = TestAccounts.signedIn("glist");
        String alpha = createGroup(other, "Alpha", userId(sessionId));
        String beta = createGroup(sessionId, "Beta");
        MainActivity activity = open(sessionId);
        assertEquals(2, activity.groups.size());
        // isFirstRun must clear before the second activity is built; the later assertion of two
        // groups relies on what this first pass loaded.
        waitFor(() -> !activity.isFirstRun);

        // Gamma exists only on the server, and the offline call follows it, so the next activity
        // shows two groups until Refresh runs.
        createGroup(sessionId, "Gamma");
        TestAccounts.call("POST", "/stand-in/feed/offline", sessionId, new JSONObject().put("offline", true));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> again.authState == 3);
        find(again.tabBar, "Groups").performClick();
        assertEquals(2, again.groups.size());
        click(again.contentLayout, "Refresh");
        // Refresh must both fetch the third group and draw its row; waiting on the view as well as
        // the count keeps the check from passing before the list is rebuilt.
        waitFor(() -> again.groups.size() == 3 && find(again.contentLayout, "Gamma") != null);

        // The long click goes to the view two parents above the Beta label, as returned by row().
        row(again.contentLayout, "Beta").performLongClick();
        assertTrue(again.isPinnedGroup(beta));
        assertEquals("Group pinned.", ShadowToast.getTextOfLatestToast());
        // A pinned group is drawn with a star before its name, and find matches by prefix.
        assertTrue(find(again.contentLayout, "\u2605 Beta") != null);

        // Another member adds me to a group and removes me from one: the header's Refresh icon shows both.
        createGroup(other, "Delta", userId(sessionId));
        TestAccounts.call("PATCH", "/api/groups/" + alpha, other, new JSONObject().put("action", "remove_member").put("member_id", userId(sessionId)));
        ArrayList<View> icons = new ArrayList<>();
        // The icon is looked up by content description on the whole decor view, not only
        // contentLayout; icons.get(0) needs at least one match.
        again.getWindow().getDecorView().findViewsWithText(icons, "Refresh", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icons.get(0).performClick();
        // Delta must appear and Alpha must vanish after the same refresh.
        waitFor(() -> find(again.contentLayout, "Delta") != null && find(again.contentLayout, "Alpha") == null);
    }
}
