/*
 * Checks that Settings opens an Open Source Notices dialog whose text holds the bundled notice
 * heading and names the covered libraries.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountNoticesTest {

    /** The notices dialog joins the bundled notice files. */
    @Test
    public void openSourceNoticesShowTheBundledNoticeFiles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(activity.tabBar, "Settings");
        press(activity.contentLayout, "Open source notices");
        // The dialog is taken as the latest AlertDialog, so no other dialog may open between the
        // press and this line.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open Source Notices", shadowOf(dialog).getTitle().toString());
        TextView notices = AccountTestSupport.text(dialog.getWindow().getDecorView(), "# Third-party software");
        String text = notices.getText().toString();
        // The whole notice text is used as the failure message, so a failure prints what was
        // shown.
        assertTrue(text, text.contains("OkHttp and Okio") && text.contains("DOMPurify"));
    }
}
