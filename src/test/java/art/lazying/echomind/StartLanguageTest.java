/*
 * Checks that picking a language from the language button's popup menu stores it in the
 * echomind_native preferences, sets the layout direction and redraws the screen. The test calls
 * the menu's click listener directly with items looked up by id, idling the main looper after each
 * call so the redraw runs. Item 11 leads to Arabic with a right-to-left window; item 2 then
 * returns to left-to-right and relabels the title, tabs and button in Japanese.
 */
package art.lazying.echomind;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartLanguageTest {

    @Test
    public void languageMenuStoresTheLanguageTurnsTheLayoutAndRedraws() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("echomind_native", 0);
        activity.languageButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(11));
        ShadowLooper.idleMainLooper();
        // Both the language code and the mother-tongue type are written, and the toast names the
        // language in its own script.
        assertEquals("ar", prefs.getString("app_language_code", ""));
        assertEquals("arabic", prefs.getString("mother_tongue_type", ""));
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
        assertEquals("العربية selected", ShadowToast.getTextOfLatestToast());

        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        ShadowLooper.idleMainLooper();
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.getWindow().getDecorView().getLayoutDirection());
        assertEquals("投稿", activity.screenTitle.getText().toString());
        assertEquals("チャット", ((Button) activity.tabBar.getChildAt(1)).getText().toString());
        assertEquals("日本語", activity.languageButton.getText().toString());
    }
}
