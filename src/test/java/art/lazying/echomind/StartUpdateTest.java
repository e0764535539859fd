/*
 * Sets the server's advertised build to 109, starts MainActivity step by step and waits up to
 * about five seconds for the update dialog. A finally block resets the build to 108, so later
 * tests see that value even if startup fails. Clicking the negative button must store a postpone
 * time at least 604800000 ms after the click, which is seven days of 24 hours.
 */
package art.lazying.echomind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartUpdateTest {

    @Test
    public void aNewerBuildOnTheStandInIsOfferedAndLaterPostponesIt() throws Exception {
        TestAccounts.call("POST", "/stand-in/updates", null, new JSONObject().put("build", 109));
        MainActivity activity;
        try {
            // The window has focus before the check's answer arrives, as on a device, where the
            // answer takes longer than the window does.
            activity = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).visible().windowFocusChanged(true).resume().get();
            for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            TestAccounts.call("POST", "/stand-in/updates", null, new JSONObject().put("build", 108));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new EchoMind is ready", shadowOf(dialog).getTitle().toString());
        // The time is read before the click, so a value the click stores from the current clock
        // can only be equal or later.
        long before = System.currentTimeMillis();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSharedPreferences("echomind-updates", 0).getLong("later", 0) >= before + 604800000L);
    }
}
