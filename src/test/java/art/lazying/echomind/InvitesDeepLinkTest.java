/*
 * Checks how MainActivity is reached from outside. It checks which browsable VIEW links resolve to
 * the activity, and that a link opened at startup leaves the sign-in screen showing. It also
 * checks that a later URL or notification intent sent to the running, signed-in activity switches
 * it to another screen or opens the named group.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.text;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InvitesDeepLinkTest {

    @Test
    public void aDmLinkWaitsForSignIn() throws Exception {
        // Each URL is resolved as a browsable VIEW intent: three of the four must resolve to
        // MainActivity, and the remaining one to nothing.
        for (String url : new String[]{"echomind://p/7", "https://links.example/post/7", "https://links-alt.example/@ann", "https://chat.example/app"}) {
            ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE), 0);
            assertEquals(url, url.contains("chat.example") ? null : MainActivity.class.getName(), found == null ? null : found.activityInfo.name);
        }
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("echomind://app?tab=friends&friend_id=5"));
        // Built with the link as its launch intent. After idling, conversationState.kind must be 3
        // and authProvider 4, and the sign-in title must be on screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(3, activity.conversationState.kind);
        assertEquals(4, activity.authProvider);
        assertNotNull(text(activity.contentLayout, "Sign in to EchoMind"));
    }

    @Test
    public void urlAndPushPayloadOpenSettingsAndAGroup() throws Exception {
        String sessionId = TestAccounts.signedIn("invlink");
        String groupId = GroupsTestSupport.createGroup(sessionId, "Readers");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.authState == 3);
        // newIntent delivers to the running activity, and screenMode must already be 6 with no
        // waiting.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/app?tab=settings")));
        assertEquals(6, activity.screenMode);
        // This intent carries only extras and no data uri. The group id in it must become
        // activeGroup, with screenMode 5.
        controller.newIntent(new Intent().putExtra("notification_type", "group_message").putExtra("group_id", groupId));
        waitFor(() -> activity.screenMode == 5 && activity.activeGroup != null && groupId.equals(activity.activeGroup.id));
    }
}
