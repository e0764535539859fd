/*
 * Checks that signing out empties the game_cache directory along with the queued round results,
 * using a repository built on the signed-in activity's AccountStore.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.AccountStore;
import app.ui.EchoMindRepository;
import app.ui.RoundResult;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesCacheTest {

    @Test
    public void signingOutDeletesTheGameCacheWithItsOutbox() throws Exception {
        MainActivity activity = AccountSignOutTest.settings("gcache");
        EchoMindRepository repository = new EchoMindRepository(new AccountStore(activity));
        repository.saveResultOutbox(new ArrayList<>(Collections.singletonList(new RoundResult(null, "room", 100, 1, 900, 1, 1, new JSONObject()))));
        // The size check confirms the single queued RoundResult was written before sign-out.
        assertEquals(1, repository.loadResultOutbox().size());

        press(activity.contentLayout, "Sign out");
        waitFor(() -> activity.authState == 2);
        // listFiles gives null when the directory is gone, so either null or an empty array
        // passes.
        File[] left = new File(activity.getFilesDir(), "game_cache").listFiles();
        assertTrue(left == null || left.length == 0);
    }
}
