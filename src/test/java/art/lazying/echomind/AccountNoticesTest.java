package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.press;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountNoticesTest {

    /** The notices come from bundled assets; this build bundles none, so the app says they are unavailable. */
    @Test
    public void openSourceNoticesNeedTheBundledNoticeFiles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(activity.tabBar, "Settings");
        press(activity.contentLayout, "Open source notices");
        assertEquals("Open source notices are unavailable.", ShadowToast.getTextOfLatestToast());
    }
}
