/*
 * Opens a group's info dialog and checks two of its buttons. "Create together" starts
 * LegacyWebActivity with a group-agent path that includes the group id. "Challenge" opens a new
 * dialog.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupsAgentTest {

    @Test
    public void opensTheGroupAgentPageAndAChallenge() throws Exception {
        String sessionId = TestAccounts.signedIn("gagent");
        String groupId = createGroup(sessionId, "Makers");
        MainActivity activity = GroupsInfoTest.openInfo(sessionId, "Makers");
        click(activity.groupInfoDialog.getWindow().getDecorView(), "Create together");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(LegacyWebActivity.class.getName(), web.getComponent().getClassName());
        // The URL extra starts with the group-agent path, surface=native and a theme parameter
        // whose value is not checked.
        assertTrue(web.getStringExtra("art.lazying.echomind.extra.LEGACY_URL").startsWith("/miniprogram/group-agent/" + groupId + "/?surface=native&theme="));

        // The info dialog is captured first, so a different latest dialog after the tap proves
        // that Challenge opened its own dialog.
        Dialog info = ShadowDialog.getLatestDialog();
        click(activity.groupInfoDialog.getWindow().getDecorView(), "Challenge");
        assertNotSame(info, ShadowDialog.getLatestDialog());
    }
}
