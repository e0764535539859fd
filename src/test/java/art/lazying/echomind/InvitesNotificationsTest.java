/*
 * Drives MainActivity's notification bell against the server. Thirteen fresh accounts each send a
 * friend request to one signed-in user, so the badge must read thirteen. The first dialog page
 * shows twelve, and a further load brings the list to thirteen. Mark-all-read is checked on the
 * server's unread count, and opening an item must leave no confirm dialog behind. The static bell
 * helper is reused by InvitesPushTest.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.dialogRoot;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.LinearLayout;
import app.ui.MenuItemClickListener;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InvitesNotificationsTest {

    /**
     * Finds the bell by content description. findViewsWithText matches case-insensitive
     * substrings, so "Notifications (13)" still matches. An empty result makes get(0) throw, which
     * fails the calling test.
     */
    static View bell(MainActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Notifications", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test
    public void bellBadgeDialogRefreshOlderMarkReadAndOpen() throws Exception {
        String sessionId = TestAccounts.signedIn("invnote");
        String username = TestAccounts.call("GET", "/api/whoami", sessionId, null).getJSONObject("user").getString("username");
        // Thirteen requests are one more than the twelve the dialog first shows, so the older-page
        // path has something to fetch.
        for (int i = 0; i < 13; i++) {
            String fan = TestAccounts.signUp(TestAccounts.newUsername("fan"));
            TestAccounts.call("POST", "/api/friends/request", fan, new JSONObject().put("username", username));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.authState == 3);
        new MenuItemClickListener(activity, 1).onMenuItemClick(new RoboMenuItem(2));
        waitFor(() -> "Notifications (13)".contentEquals(bell(activity).getContentDescription()));

        bell(activity).performClick();
        waitFor(() -> activity.noticeText != null && activity.noticeText.getText().toString().equals("Showing 12 notifications. Synced just now."));
        // In this dialog, clicking deleteAction is what takes the list from 12 to 13 entries. The
        // wait also needs notificationsLoading cleared, so the fetch has finished.
        activity.deleteAction.performClick();
        waitFor(() -> activity.notifications.size() == 13 && !activity.notificationsLoading);
        press(dialogRoot(), "\u2713");
        waitFor(() -> activity.noticeText.getText().toString().equals("All notifications marked read."));
        // Checks the server's unread count too, so a UI-only change of the notice text would not
        // pass.
        assertEquals(0, TestAccounts.call("GET", "/api/bell/summary", activity.settingsStore.getSessionId(), null).getInt("unread"));

        ((LinearLayout) activity.composerContainer.getChildAt(0)).performClick();
        waitFor(() -> activity.screenMode == 4);
        // Runs work still posted on the main looper, so the null check sees the state after the
        // item opened.
        ShadowLooper.idleMainLooper();
        assertNull(activity.confirmDialog);
    }
}
