package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.waitFor;

import android.view.View;
import app.ui.AiConsent;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the posts tests share: posts made on the stand-in, the app on the posts tab, a post's card. */
final class FeedTestSupport {

    private FeedTestSupport() {
    }

    /** A post made the way the app makes it (multipart). */
    static JSONObject post(String sessionId, String content, String visibility) throws Exception {
        String boundary = "feedtest" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("echomind.origin") + "/api/social/post").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Session-Id", sessionId);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder body = new StringBuilder();
        for (String[] field : new String[][] {{"content", content}, {"visibility", visibility}}) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("post");
    }

    /** The feed and sync calls of this account fail as if offline, or work again. */
    static void offline(String sessionId, boolean offline) throws Exception {
        TestAccounts.call("POST", "/stand-in/feed/offline", sessionId, new JSONObject().put("offline", offline));
    }

    /** The app signed in with sessionId on the posts tab, its first page, speech status and first sync pass loaded. */
    static MainActivity openFeed(String sessionId) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("echomind_native", 0).edit().putString("session_id", sessionId).commit();
        AiConsent.permissionGranted.set(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.authState == 3 && activity.currentUserId > 0 && activity.messageInput != null && !activity.busy && activity.deleting && !activity.isFirstRun);
        return activity;
    }

    static View card(MainActivity activity, int postId) {
        for (int i = 0; i < activity.composerLayout.getChildCount(); i++) {
            View card = activity.composerLayout.getChildAt(i);
            if (("Post " + postId).equals(String.valueOf(card.getContentDescription()))) {
                return card;
            }
        }
        return null;
    }
}
