package art.lazying.echomind;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Accounts on the stand-in server for tests, and the session where the app keeps it. */
public final class TestAccounts {
    public static final String PASSWORD = "Secret-pass-42";
    private static final AtomicInteger COUNT = new AtomicInteger();

    private TestAccounts() {
    }

    /** A fresh username with the given prefix: letters, digits and underscores. */
    public static String newUsername(String prefix) {
        return prefix + "_" + Long.toString(System.nanoTime() % 1_000_000_000L, 36) + COUNT.incrementAndGet();
    }

    /** Registers a new user on the stand-in and signs it in; returns the session id. */
    public static String signUp(String username) throws Exception {
        JSONObject register = new JSONObject().put("username", username).put("email", username + "@mail.test")
                .put("password", PASSWORD).put("accept_terms", true).put("confirm_age", true);
        JSONObject registered = call("POST", "/register", null, register);
        if (!registered.optBoolean("success")) {
            throw new IllegalStateException("register failed: " + registered);
        }
        JSONObject login = call("POST", "/login", null, new JSONObject().put("username", username).put("password", PASSWORD));
        return login.getString("session_id");
    }

    /** Registers a user and stores its session, so that the next activity starts signed in. */
    public static String signedIn(String prefix) throws Exception {
        String sessionId = signUp(newUsername(prefix));
        RuntimeEnvironment.getApplication().getSharedPreferences("echomind_native", 0).edit()
                .putString("session_id", sessionId).putLong("session_id_ts", System.currentTimeMillis()).commit();
        return sessionId;
    }

    /** One JSON call to the stand-in, with the session the way the app sends it. */
    public static JSONObject call(String method, String path, String sessionId, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("echomind.origin") + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (sessionId != null) {
            connection.setRequestProperty("X-Session-Id", sessionId);
            connection.setRequestProperty("Authorization", "Session " + sessionId);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }
}
