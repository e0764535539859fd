/*
 * Checks that each group of settings on the Settings tab is stored locally and reaches the server,
 * which serverSettings reads back by session id. settings() signs in a new account, waits for
 * authState 3 and an open chat socket, and idles the main looper so the tab is laid out before
 * views are searched. Spinners are picked by their order on the tab, so adding or moving one
 * shifts these indices. Theme and text scale recreate the activity, so those tests follow
 * controller.get() to each new instance.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.all;
import static art.lazying.echomind.AccountTestSupport.dialog;
import static art.lazying.echomind.AccountTestSupport.dialogRoot;
import static art.lazying.echomind.AccountTestSupport.hinted;
import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.serverSettings;
import static art.lazying.echomind.AccountTestSupport.text;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /** The settings tab of a signed-in app whose chat socket is open, laid out. */
    static ActivityController<MainActivity> settings(String prefix) throws Exception {
        TestAccounts.signedIn(prefix);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.authState == 3 && activity.isSocketConnected());
        press(activity.tabBar, "Settings");
        // Idling a full second lets posted layout and listener work run before the caller looks
        // for views.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller;
    }

    static void select(Spinner spinner, int position) {
        // Idling after setSelection lets the selection listener, and any save it schedules, run
        // before the test goes on.
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static Switch toggle(View root, String label) {
        return (Switch) text(root, label);
    }

    @Test
    public void languageAndTranslationAreStoredAndSynced() throws Exception {
        MainActivity activity = settings("lang").get();
        String sessionId = activity.settingsStore.getSessionId();
        toggle(activity.contentLayout, "Translate messages to my mother tongue").setChecked(false);
        select(all(activity.contentLayout, Spinner.class).get(0), 1);
        // Position 1 of the first spinner should give ja on the server; the test waits for that,
        // then reads one snapshot to check the mother tongue and the translation flag.
        waitFor(() -> "ja".equals(serverSettings(sessionId).optString("app_language_code")));
        JSONObject saved = serverSettings(sessionId);
        assertEquals("japanese", saved.optString("mother_tongue_type"));
        // The default of true makes a missing key fail the assertion instead of passing it.
        assertFalse(saved.optBoolean("dm_auto_translate_to_mother", true));
        assertEquals("ja", activity.settingsStore.getAppLanguageCode());
    }

    @Test
    public void themeRedrawsTheActivityAndTextScaleIsClamped() throws Exception {
        ActivityController<MainActivity> controller = settings("theme");
        MainActivity activity = controller.get();
        EditText scale = hinted(activity.contentLayout, "Text size % (80-140)");
        // Losing focus clamps 200 to the 80-140 range, so the field shows 140 and the new scale
        // recreates the activity.
        scale.setText("200");
        scale.getOnFocusChangeListener().onFocusChange(scale, false);
        assertEquals("140", scale.getText().toString());
        // After recreation controller.get() returns a new instance, which needs its own sign-in
        // and socket before its settings are read.
        waitFor(() -> controller.get() != activity);
        MainActivity scaled = controller.get();
        waitFor(() -> scaled.authState == 3 && scaled.isSocketConnected());
        assertEquals(140, scaled.settingsStore.getAppTextScale());
        press(scaled.tabBar, "Settings");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The third spinner at position 2 selects the dark theme, which recreates the activity
        // once more.
        select(all(scaled.contentLayout, Spinner.class).get(2), 2);
        waitFor(() -> controller.get() != scaled);
        assertNotSame(scaled, controller.get());
        assertEquals("dark", controller.get().settingsStore.getAppTheme());
        assertTrue(controller.get().palette.dark);
    }

    @Test
    public void postsAppearanceSavesValidColoursAndResets() throws Exception {
        MainActivity activity = settings("posts").get();
        press(activity.contentLayout, "Posts appearance and fonts...");
        EditText backdrop = hinted(dialogRoot(), "#RRGGBB");
        // A five-digit colour is refused and the positive button leaves the dialog open; six
        // digits close it and save.
        backdrop.setText("#12345");
        AlertDialog appearance = dialog();
        appearance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(appearance.isShowing());
        backdrop.setText("#123456");
        appearance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(appearance.isShowing());
        assertEquals("#123456", activity.loadPostsAppearance().bgColor);
        // postsAppearance arrives as a JSON string, so the check searches that text for the
        // bgColor member.
        waitFor(() -> serverSettings(activity.settingsStore.getSessionId()).optString("postsAppearance").contains("\"bgColor\":\"#123456\""));
        press(activity.contentLayout, "Posts appearance and fonts...");
        press(dialogRoot(), "Reset Posts appearance");
        assertEquals("#000000", hinted(dialogRoot(), "#RRGGBB").getText().toString());
    }

    @Test
    public void voicesVolumesRecordingAndSwitchesAreStoredAndSynced() throws Exception {
        MainActivity activity = settings("voice").get();
        View tab = activity.contentLayout;
        // The fourth spinner at position 1 picks the voice model the server later reports as
        // lachlan.
        select(all(tab, Spinner.class).get(3), 1);
        hinted(tab, "AI volume").setText("150");
        hinted(tab, "Overlap volume").setText("loud");
        // One Save press clamps the whole row: 150 drops to the maximum of 100 and the unparseable
        // loud falls back to 50.
        saveAfter(hinted(tab, "Overlap volume"));
        assertEquals("100", hinted(tab, "AI volume").getText().toString());
        assertEquals("50", hinted(tab, "Overlap volume").getText().toString());
        hinted(tab, "Min recording seconds").setText("0.05");
        hinted(tab, "Max recording seconds").setText("99");
        // Min 0.05 rises to 0.1, and max 99 is stored as 60 according to the server check below.
        saveAfter(hinted(tab, "Max recording seconds"));
        assertEquals("0.1", hinted(tab, "Min recording seconds").getText().toString());
        toggle(tab, "Noise suppression").setChecked(false);
        String sessionId = activity.settingsStore.getSessionId();
        // The default of true keeps the wait going until the key is present and false.
        waitFor(() -> !serverSettings(sessionId).optBoolean("noise_suppression", true));
        JSONObject saved = serverSettings(sessionId);
        assertEquals("lachlan", saved.optString("ai_voice_model"));
        assertEquals(100, saved.optInt("ai_volume"));
        assertEquals(60, saved.optInt("max_recording_seconds"));
    }

    @Test
    public void settingSavedFromASecondSessionIsAppliedByTheDeltaPass() throws Exception {
        MainActivity activity = settings("setsync").get();
        ((okhttp3.WebSocket) activity.chatSocket.socket).close(1000, "gone");
        // With the chat socket closed and waited on, the setting saved from a second session is
        // left for startDeltaSync to bring in.
        GroupsTestSupport.waitFor(() -> !activity.chatSocketConnected);
        FriendsTestSupport.Peer other = new FriendsTestSupport.Peer(FriendsTestSupport.secondSession(activity));
        other.send(new JSONObject().put("type", "save_settings").put("request_id", "second").put("settings", new JSONObject().put("noise_suppression", false)));
        // Waiting for settings_saved means the server holds the change before the delta pass asks
        // for it.
        other.next("settings_saved", null);
        activity.startDeltaSync(true, false);
        // The draft text ending in " settings cached." is what marks the pass as done.
        GroupsTestSupport.waitFor(() -> activity.draftText.endsWith(" settings cached."));
        press(activity.tabBar, "Settings");
        assertFalse(toggle(activity.contentLayout, "Noise suppression").isChecked());
    }

    /** Presses the Save button that follows an input. */
    static void saveAfter(EditText input) {
        // Only siblings after the input are searched; the first Button among them is pressed, and
        // finding none fails the test.
        android.view.ViewGroup parent = (android.view.ViewGroup) input.getParent();
        for (int i = parent.indexOfChild(input) + 1; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof android.widget.Button) {
                parent.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no Save after " + input.getHint());
    }
}
