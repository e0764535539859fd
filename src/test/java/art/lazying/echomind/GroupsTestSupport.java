/*
 * Helpers shared by the groups tests, and by some invites tests, that reach the test server
 * through TestAccounts.call and drive Robolectric's main looper. waitFor and click try up to 400
 * times, idling the looper and sleeping 25 ms between tries, so work posted to the main thread
 * gets to run; they give up after about ten seconds. open stores the session id in preferences
 * before building MainActivity, so the new activity starts with that session, then waits for
 * sign-in and the groups tab. find, firstInput and row walk the view tree depth first.
 */
package art.lazying.echomind;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Steps the groups tests share: accounts and groups on the stand-in, and finding views by text. */
final class GroupsTestSupport {

    private GroupsTestSupport() {
    }

    /**
     * Polls up to 400 times, 25 ms apart (about 10 s). After the loop it idles once more and
     * asserts, so a timeout fails with an AssertionError instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    static int userId(String sessionId) throws Exception {
        // getInt throws if the whoami response has no user object or id, which fails the calling
        // test.
        return TestAccounts.call("GET", "/api/whoami", sessionId, null).getJSONObject("user").getInt("id");
    }

    /**
     * The member ids go out as a JSON array, which is empty when none are given; the returned
     * string is the new group's id.
     */
    static String createGroup(String sessionId, String name, int... members) throws Exception {
        JSONArray ids = new JSONArray();
        for (int id : members) {
            ids.put(id);
        }
        return TestAccounts.call("POST", "/api/groups", sessionId, new JSONObject().put("name", name).put("member_ids", ids))
                .getJSONObject("group").getString("id");
    }

    static JSONArray messages(String sessionId, String groupId) throws Exception {
        // Reads at most 50 messages, as that session sees them.
        return TestAccounts.call("GET", "/api/groups/" + groupId + "/messages?limit=50", sessionId, null).getJSONArray("messages");
    }

    /** The app signed in with sessionId, its first sync pass done, on the groups tab. */
    static MainActivity open(String sessionId) throws Exception {
        // commit() writes synchronously, so the session is stored before the activity below is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("echomind_native", 0).edit().putString("session_id", sessionId).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All three must hold at once: authState at 3, a positive user id and isFirstRun cleared.
        waitFor(() -> activity.authState == 3 && activity.currentUserId > 0 && !activity.isFirstRun);
        click(activity.tabBar, "Groups");
        waitFor(() -> activity.groupsLoaded);
        return activity;
    }

    /** The first view showing text, or whose text starts with it. */
    static TextView find(View root, String text) {
        // Matching is by prefix, so "Beta" also matches a label such as "Beta group", and the
        // first hit in depth-first order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) {
            return (TextView) root;
        }
        // The loop condition tests instanceof, so a leaf that is not a TextView skips the loop and
        // returns null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as find, returning the first EditText met or null.
     */
    static EditText firstInput(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = firstInput(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row or bubble around the text. */
    static View row(View root, String text) {
        TextView view = find(root, text);
        assertNotNull(text, view);
        // Steps up two parents from the label: the code takes the row or bubble to be the label's
        // grandparent.
        return (View) view.getParent().getParent();
    }

    /** Clicks the view with the text, once work still under way has drawn it. */
    static void click(View root, String text) {
        TextView view = find(root, text);
        // Unlike waitFor, this retries the lookup itself. An interrupt becomes an AssertionError
        // because click declares no checked exception.
        for (int i = 0; i < 400 && view == null; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            view = find(root, text);
        }
        assertNotNull(text, view);
        view.performClick();
        // Idling after the click runs the work the click posted to the main looper before the
        // caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        // Idles first so that a dialog shown from posted work exists. The cast needs the latest
        // dialog to be an AlertDialog, and the result is null when no dialog was shown.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void clickInDialog(String text) {
        click(dialog().getWindow().getDecorView(), text);
    }
}
