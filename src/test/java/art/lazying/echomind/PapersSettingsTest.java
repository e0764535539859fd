/*
 * Saves OnlyIdeas settings through the gear dialog. The chosen values must reach the server,
 * update the open screen's spinners and be loaded by a new activity. The dialog's spinners are
 * addressed by child index: 1 for language, 3 for search model, 5 for page count.
 */
package art.lazying.echomind;

import static art.lazying.echomind.PapersTestSupport.find;
import static art.lazying.echomind.PapersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PapersSettingsTest {

    @Test
    public void languageModelAndPagesAreSavedAndSynced() throws Exception {
        String sessionId = PapersTestSupport.signedIn();
        OnlyIdeasActivity ideas = Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get();
        // The dialog is opened only after the model spinner holds its three entries.
        waitFor(() -> ideas.modelSpinner.getCount() == 3);
        find(ideas.getWindow().getDecorView(), "⚙").performClick();
        // Idles the main looper so the dialog opened by the click is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OnlyIdeas Settings", shadowOf(dialog).getTitle().toString());
        // Language position 9 maps to "german" and model position 2 to "gpt-5.6-medium". Page
        // position 3 maps to 4 pages, so position p means p + 1 pages.
        ViewGroup panel = (ViewGroup) shadowOf(dialog).getView();
        ((Spinner) panel.getChildAt(1)).setSelection(9);
        ((Spinner) panel.getChildAt(3)).setSelection(2);
        ((Spinner) panel.getChildAt(5)).setSelection(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "OnlyIdeas settings saved.".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject saved = TestAccounts.call("GET", "/api/onlyideas/settings", sessionId, null);
        assertEquals("german", saved.getString("preferred_language"));
        assertEquals("gpt-5.6-medium", saved.getString("preferred_search_model"));
        assertEquals(4, saved.getInt("default_page_count"));
        // The open screen's spinners take the new values as soon as the settings are saved.
        assertEquals(2, ideas.modelSpinner.getSelectedItemPosition());
        assertEquals(3, ideas.pageSpinner.getSelectedItemPosition());

        OnlyIdeasActivity reopened = Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get();
        // A fresh activity reads the saved language, model and page count back.
        assertEquals("german", reopened.searchSettings.language);
        assertEquals(2, reopened.modelSpinner.getSelectedItemPosition());
        assertEquals(3, reopened.pageSpinner.getSelectedItemPosition());
    }
}
