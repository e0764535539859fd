package art.lazying.echomind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import app.ui.UiTask4;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartUpdateTest {

    @Test
    public void updateCheckAsksTheStandInAndLaterPostponesAnOffer() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 200 && activity.lifecycleHelper.enabled; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(activity.lifecycleHelper.enabled);
        assertTrue(activity.lifecycleHelper.timestamp > 0);
        // The stand-in's latest build is the app's own, so nothing is offered.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.windowFocusChanged(true);
        SharedPreferences prefs = activity.getSharedPreferences("echomind-updates", 0);
        JSONObject offer = new JSONObject().put("success", true).put("available", true).put("build", 109)
                .put("version", "1.109").put("url", "https://updates.app.example/echomind-109.apk");
        new UiTask4(activity.lifecycleHelper, offer, activity, prefs, 1).run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new EchoMind is ready", shadowOf(dialog).getTitle().toString());
        long before = System.currentTimeMillis();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getLong("later", 0) >= before + 604800000L);
    }
}
