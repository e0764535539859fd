/*
 * Sets a cookie for the server origin and checks that AppUtils.postToMainThread runs its callback
 * only once the main looper is idled. By that point the cookie must also be gone.
 */
package art.lazying.echomind;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import app.ui.AppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartWebDataTest {

    @Test
    public void wipingWebDataClearsCookiesThenReportsBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String origin = System.getProperty("echomind.origin");
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(origin, "session_id=abc");
        assertNotNull(cookies.getCookie(origin));
        // A one-element array holds the flag because a lambda can capture only effectively final
        // locals; the array lets the callback write to it.
        boolean[] cleared = {false};
        AppUtils.postToMainThread(activity, () -> cleared[0] = true);
        assertFalse(cleared[0]);
        ShadowLooper.idleMainLooper();
        assertTrue(cleared[0]);
        assertNull(cookies.getCookie(origin));
    }
}
