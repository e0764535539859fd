/*
 * Walks the push-notification switch in Settings through its full cycle. Turning it on shows a
 * consent dialog, then the runtime POST_NOTIFICATIONS request. The test replays the grant and
 * sends a test notification. Turning it off stores the opt-out. With push off, the bell shows a
 * setup prompt, and "Not now" hides it and stores a snooze time.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.dialog;
import static art.lazying.echomind.AccountTestSupport.dialogRoot;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.signedInApp;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InvitesPushTest {

    /**
     * Scans every Switch under contentLayout and returns the first one labelled "Push
     * notifications". It is looked up on each use rather than kept. Throws AssertionError when
     * none is found, so the test fails with a readable message.
     */
    static Switch pushSwitch(MainActivity activity) {
        for (Switch toggle : AccountTestSupport.all(activity.contentLayout, Switch.class)) {
            if (toggle.getText().toString().equals("Push notifications")) {
                return toggle;
            }
        }
        throw new AssertionError("no push switch");
    }

    @Test
    public void enableTestDisableAndSnoozeThePrompt() throws Exception {
        MainActivity activity = signedInApp("invpush");
        press(activity.tabBar, "Settings");
        pushSwitch(activity).setChecked(true);
        // Checking the switch opens a dialog, and its positive button must be pressed before any
        // permission is requested.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The request code the activity used is the one fed back below, so the result reaches the
        // same handler.
        assertEquals(41033, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant goes into the shadow application as well as the callback, so a later
        // permission check also sees it granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(41033, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> activity.draftText.equals("Push notifications are active on this Android device."));
        assertTrue(pushSwitch(activity).isChecked());

        press(activity.contentLayout, "Send a test notification");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Remote test queued. Provider status:"));
        // Exactly one local notification is expected from the test send.
        assertEquals(1, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());

        pushSwitch(activity).setChecked(false);
        waitFor(() -> activity.draftText.equals("Push notifications are disabled on this device."));
        // The default of true makes this fail if opted_in was never written, not only if it stayed
        // true.
        assertFalse(activity.getSharedPreferences("echomind_native_push", 0).getBoolean("opted_in", true));

        InvitesNotificationsTest.bell(activity).performClick();
        waitFor(() -> activity.groupsLayout != null && activity.groupsLayout.getVisibility() == View.VISIBLE);
        press(dialogRoot(), "Not now");
        assertEquals(View.GONE, activity.groupsLayout.getVisibility());
        // The snooze deadline must lie after the current time for the assertion to hold.
        assertTrue(activity.getPreferences(0).getLong("echomind.push.setupSnoozedUntil", 0L) > System.currentTimeMillis());
    }
}
