/*
 * Checks MainActivity's first frame and its tab switching. It also holds findByText, the text
 * search the other tests use to reach views without ids. The first test checks the header title,
 * the language button, the screen mode and the five tab labels in order. The second clicks tabs by
 * their index in tabBar and idles the main looper so that queued UI work runs before the asserts.
 */
package art.lazying.echomind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartFrameTest {

    /** The first view under root whose text is the given text. */
    static TextView findByText(View root, String text) {
        // Searches depth-first in child order, testing a view before its children, so when two
        // views match, the earlier one in layout order wins. The whole text must match, not a
        // prefix, and null means nothing matched.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startShowsHeaderTabBarAndThePostsTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Posts", activity.screenTitle.getText().toString());
        assertEquals("English", activity.languageButton.getText().toString());
        assertEquals(1, activity.screenMode);
        assertTrue(activity.contentLayout.getChildCount() > 0);
        String[] labels = {"Posts", "Chat", "Friends", "Groups", "Settings"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((Button) activity.tabBar.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void tabBarSwitchesTabsAndSessionTabsAskToSignIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 4 is Settings in the label order checked above. Index 1 is Chat, which needs a
        // session; this test stores none, so the activity shows a toast and sets authProvider.
        activity.tabBar.getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(6, activity.screenMode);
        assertEquals("Settings", activity.screenTitle.getText().toString());
        activity.tabBar.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Chat needs a signed-in session", ShadowToast.getTextOfLatestToast());
        assertEquals(3, activity.authProvider);
    }
}
