/*
 * Runs scholarly searches from OnlyIdeasActivity. A research job started before the activity is
 * destroyed is picked up by the next instance, which restores the query and follows the job to
 * results. A third instance then does not resume it. The history dialog lists past searches and
 * restores one's papers and model, and its second opening is filled from local cache. search() is
 * the shared entry point.
 */
package art.lazying.echomind;

import static art.lazying.echomind.PapersTestSupport.find;
import static art.lazying.echomind.PapersTestSupport.text;
import static art.lazying.echomind.PapersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PapersSearchTest {

    /**
     * Sets up the activity and waits until the model spinner holds its three entries. It then
     * fills the query, selects the model by position and clicks search without waiting for
     * results.
     */
    static OnlyIdeasActivity search(ActivityController<OnlyIdeasActivity> controller, String query, int model) throws Exception {
        OnlyIdeasActivity ideas = controller.setup().get();
        waitFor(() -> ideas.modelSpinner.getCount() == 3);
        ideas.queryInput.setText(query);
        ideas.modelSpinner.setSelection(model);
        ideas.searchButton.performClick();
        return ideas;
    }

    @Test
    public void aResearchJobIsPolledAndResumedAfterReopening() throws Exception {
        PapersTestSupport.signedIn();
        ActivityController<OnlyIdeasActivity> first = Robolectric.buildActivity(OnlyIdeasActivity.class);
        OnlyIdeasActivity ideas = search(first, "graph networks", 1);
        // Position 1 is labelled "GPT-5.6 · Low", and the status names it right after the click.
        assertEquals("Researching scholarly sources with GPT-5.6 · Low...", text(ideas.searchStatusView));
        waitFor(() -> text(ideas.searchStatusView).startsWith("Research is running"));
        // The activity is torn down while the job is still running.
        first.pause().stop().destroy();

        OnlyIdeasActivity reopened = Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get();
        assertEquals("graph networks", reopened.queryInput.getText().toString());
        // The new instance restores the saved query and follows the same job to its results.
        waitFor(() -> text(reopened.searchStatusView).equals("Results · graph networks · 3 papers"));
        assertNotNull(find(reopened.searchResultsContainer, "graph networks: a survey"));
        // Once results are in, a further instance does not report resuming, so a finished job is
        // not picked up again.
        assertFalse(Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get().searchStatusView.getText().toString().startsWith("Resuming"));
    }

    @Test
    public void historyListsTheSearchesAndRestoresOne() throws Exception {
        PapersTestSupport.signedIn();
        OnlyIdeasActivity ideas = search(Robolectric.buildActivity(OnlyIdeasActivity.class), "event camera", 0);
        waitFor(() -> text(ideas.searchStatusView).equals("Results · event camera · 3 papers"));
        ideas.queryInput.setText("sparse coding");
        // The second search reuses this activity and the model chosen for the first.
        ideas.searchButton.performClick();
        waitFor(() -> text(ideas.searchStatusView).equals("Results · sparse coding · 3 papers"));

        find(ideas.getWindow().getDecorView(), "History").performClick();
        AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
        View panel = history.getWindow().getDecorView();
        waitFor(() -> find(panel, "2 saved searches · tap one to restore its papers") != null);
        ((View) find(panel, "event camera").getParent()).performClick();
        waitFor(() -> !history.isShowing());
        assertEquals("event camera", ideas.queryInput.getText().toString());
        // The restored status names the model saved with that search, the one at position 0.
        assertEquals("History · codex-5.3-spark · 3 papers", text(ideas.searchStatusView));
        assertNotNull(find(ideas.searchResultsContainer, "event camera: a survey"));

        find(ideas.getWindow().getDecorView(), "History").performClick();
        // The second opening of the history finds the cache message, so the list was not fetched
        // again.
        TextView summary = (TextView) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Loaded from local cache.");
        assertNotNull(summary);
    }
}
