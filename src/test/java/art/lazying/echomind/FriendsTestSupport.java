package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.dialog;
import static art.lazying.echomind.GroupsTestSupport.find;
import static art.lazying.echomind.GroupsTestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Steps the friends tests share: two befriended accounts, the friends tab and a friend's socket. */
final class FriendsTestSupport {

    /** One account: its session, id and username. */
    static final class Account {
        final String session;
        final int id;
        final String name;

        Account(String session) throws Exception {
            JSONObject user = TestAccounts.call("GET", "/api/whoami", session, null).getJSONObject("user");
            this.session = session;
            this.id = user.getInt("id");
            this.name = user.getString("username");
        }
    }

    private FriendsTestSupport() {
    }

    static Account account(String prefix) throws Exception {
        return new Account(TestAccounts.signUp(TestAccounts.newUsername(prefix)));
    }

    /** The app's user signed in again, as on a second device. */
    static Account secondSession(MainActivity activity) throws Exception {
        JSONObject login = TestAccounts.call("POST", "/login", null, new JSONObject().put("username", activity.username).put("password", TestAccounts.PASSWORD));
        return new Account(login.getString("session_id"));
    }

    static JSONObject call(Account who, String method, String path, JSONObject body) throws Exception {
        return TestAccounts.call(method, path, who.session, body);
    }

    /** a asks b by username and b accepts over the API. */
    static void befriend(Account a, Account b) throws Exception {
        call(a, "POST", "/api/friends/request", new JSONObject().put("username", b.name));
        int request = call(b, "GET", "/api/friends/requests", null).getJSONArray("incoming").getJSONObject(0).getInt("request_id");
        call(b, "POST", "/api/friends/accept", new JSONObject().put("request_id", request));
    }

    static String dmId(Account who, Account friend) throws Exception {
        return call(who, "GET", "/api/friends/dm/open?friend_id=" + friend.id, null).getString("dm_id");
    }

    /** The app signed in as who, its first sync pass done, on the friends tab with its list loaded. */
    static MainActivity open(Account who) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("echomind_native", 0).edit().putString("session_id", who.session).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.authState == 3 && activity.currentUserId > 0 && !activity.isFirstRun);
        click(activity.tabBar, "Friends");
        waitFor(() -> activity.friendsLoaded && !activity.friendsLoading);
        return activity;
    }

    /** Opens the DM thread with friend and waits for the HTTPS sync and the friends socket. */
    static void openThread(MainActivity activity, Account friend) throws Exception {
        ((View) find(activity.contentLayout, friend.name).getParent()).performClick();
        waitFor(() -> !activity.dmLoading && !activity.dmId.isEmpty() && activity.socketClient != null && activity.socketClient.isOpen());
    }

    /** Taps the ⋯ button of the message showing text, then the menu entry with label. */
    static void messageMenu(MainActivity activity, String text, String label) {
        View bubble = (View) find(activity.contentLayout, text).getParent();
        click(bubble, "\u22EF");
        AlertDialog menu = dialog();
        int index = Arrays.asList(shadowOf(menu).getItems()).indexOf(label);
        assertTrue(label, index >= 0);
        shadowOf(menu).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    /** A friend's own friends socket, as a second device would hold it. */
    static final class Peer extends WebSocketListener {
        final LinkedBlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        final WebSocket socket;

        Peer(Account who) {
            String url = System.getProperty("echomind.origin").replaceFirst("^http", "ws") + "/ws/friends?sid=" + who.session;
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                frames.add(new JSONObject(text));
            } catch (org.json.JSONException ignored) {
            }
        }

        /** The next frame of this type and action (any action when null), within 10 s. */
        JSONObject next(String type, String action) throws Exception {
            long end = System.currentTimeMillis() + 10000L;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                JSONObject frame = frames.poll(50, TimeUnit.MILLISECONDS);
                if (frame != null && type.equals(frame.optString("type")) && (action == null || action.equals(frame.optString("action")))) {
                    return frame;
                }
            }
            throw new AssertionError("no " + type + " frame");
        }

        void send(JSONObject frame) {
            assertTrue(socket.send(frame.toString()));
        }
    }

    static void assertShown(MainActivity activity, String text) {
        assertNotNull(text, find(activity.contentLayout, text));
    }
}
