/*
 * Creates a group from the "New group" form with a name, one chosen friend and a picked logo, then
 * checks it from the friend's account. The logo pick is simulated by registering bytes for a
 * content URI and returning that URI as an activity result.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import app.ui.SenderInfo;
import java.io.ByteArrayInputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GroupsCreateTest {

    @Test
    public void createsAGroupWithAFriendAndALogo() throws Exception {
        String friend = TestAccounts.signedIn("gfriend");
        int friendId = userId(friend);
        String sessionId = TestAccounts.signedIn("gcreate");
        MainActivity activity = open(sessionId);
        // The friend is added straight into activity.friends, so the "Choose friends" list shows
        // it at index 0.
        activity.friends.add(new SenderInfo(friendId, "friend", 0, ""));

        click(activity.contentLayout, "New group");
        AlertDialog form = dialog();
        firstInput(form.getWindow().getDecorView()).setText("Readers");
        clickInDialog("Choose friends");
        // Item 0 is the friend; the positive button then confirms the picker and returns to the
        // form.
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(form.getWindow().getDecorView(), "Choose logo");
        Uri logo = Uri.parse("content://picked.test/logo.png");
        // The stream must be registered before the result is delivered so that reading the picked
        // URI yields these bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(logo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // "Choose logo" started a picker for a result; feeding that same intent back with
        // RESULT_OK hands the URI to the form.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(logo));
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Creating the group switches to the thread screen with activeGroup set, which the next
        // line reads.
        waitFor(() -> "thread".equals(activity.currentScreen) && activity.activeGroup != null);
        assertEquals("Readers", activity.activeGroup.name);
        JSONObject group = TestAccounts.call("GET", "/api/groups/list", friend, null).getJSONArray("groups").getJSONObject(0);
        assertEquals("Readers", group.getString("name"));
        // Read from the friend's session, the group lists both members and a non-empty logo_url.
        assertEquals(2, group.getJSONArray("members").length());
        assertFalse(group.getString("logo_url").isEmpty());
    }
}
