package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        createGroup(sessionId, "Alpha");
        String beta = createGroup(sessionId, "Beta");
        MainActivity activity = open(sessionId);
        assertEquals(2, activity.groups.size());
        waitFor(() -> !activity.isFirstRun);

        createGroup(sessionId, "Gamma");
        TestAccounts.call("POST", "/stand-in/feed/offline", sessionId, new JSONObject().put("offline", true));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> again.authState == 3);
        find(again.tabBar, "Groups").performClick();
        assertEquals(2, again.groups.size());
        click(again.contentLayout, "Refresh");
        waitFor(() -> again.groups.size() == 3 && find(again.contentLayout, "Gamma") != null);

        row(again.contentLayout, "Beta").performLongClick();
        assertTrue(again.isPinnedGroup(beta));
        assertEquals("Group pinned.", ShadowToast.getTextOfLatestToast());
        assertTrue(find(again.contentLayout, "\u2605 Beta") != null);
    }
}
