package art.lazying.echomind;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Steps the account tests share: views by text or hint, waiting with the clock running, the stand-in's view. */
final class AccountTestSupport {

    private AccountTestSupport() {
    }

    /** Waits for background work; the main looper's clock moves on, so delayed saves run. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A new user's app, signed in from the stored session, its first sync pass done. */
    static MainActivity signedInApp(String prefix) throws Exception {
        TestAccounts.signedIn(prefix);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.authState == 3 && !activity.isFirstRun);
        return activity;
    }

    static JSONObject whoami(String sessionId) throws Exception {
        return TestAccounts.call("GET", "/api/whoami", sessionId, null);
    }

    /** The settings the stand-in holds for the session's user. */
    static JSONObject serverSettings(String sessionId) {
        try {
            return whoami(sessionId).getJSONObject("settings");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The first text view whose text starts with text. */
    static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (view.getText().toString().startsWith(text)) {
                return view;
            }
        }
        return null;
    }

    static EditText hinted(View root, String hint) {
        for (EditText input : all(root, EditText.class)) {
            if (hint.contentEquals(input.getHint())) {
                return input;
            }
        }
        throw new AssertionError("no input " + hint);
    }

    static void press(View root, String label) {
        Button found = null;
        for (Button button : all(root, Button.class)) {
            found = found == null && button.getText().toString().equals(label) ? button : found;
        }
        assertNotNull(label, found);
        found.performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog's views; an empty view while there is none. */
    static View dialogRoot() {
        return dialog() == null ? new View(RuntimeEnvironment.getApplication()) : dialog().getWindow().getDecorView();
    }
}
