package com.google.firebase.messaging;

import android.content.Context;

import app.ui.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import tasks.ApiResult;

// Stands in for Firebase Cloud Messaging's FirebaseMessaging (not rebuilt here): d() is the
// instance, j(enabled) sets auto-init, b() deletes the token. The device token is issued by the
// stand-in server's /fcm/token, in place of Google's messaging servers.
public final class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private final Context context;
    public final core.AppInstance a;
    /**
     * Held only in this field, so it reads true again in each new process, while FirebaseMessaging
     * stores the auto-init choice in shared preferences.
     */
    private boolean autoInit = true;
    /**
     * Cached only in memory, with empty meaning none, so each new process requests a token again,
     * while FirebaseMessaging keeps its token in a persistent store.
     */
    private String token = "";

    private FirebaseMessaging(Context context) {
        this.context = context;
        this.a = new core.AppInstance(context, null);
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new FirebaseMessaging(context);
        }
    }

    public static synchronized FirebaseMessaging d() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return instance;
    }

    public synchronized void j(boolean enabled) {
        autoInit = enabled;
    }

    /** The device token, fetched once on a background thread. */
    public ApiResult getToken() {
        ApiResult result = new ApiResult();
        new Thread(() -> {
            try {
                synchronized (this) {
                    if (token.isEmpty()) {
                        token = request("/fcm/token").getString("token");
                    }
                    result.complete(token, null);
                }
            } catch (Exception e) {
                result.complete(null, e);
            }
        }).start();
        return result;
    }

    public ApiResult b() {
        ApiResult result = new ApiResult();
        new Thread(() -> {
            try {
                synchronized (this) {
                    if (!token.isEmpty()) {
                        request("/fcm/token/delete");
                        token = "";
                    }
                }
                result.complete(null, null);
            } catch (Exception e) {
                result.complete(null, e);
            }
        }).start();
        return result;
    }

    private JSONObject request(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) ServerConfig.hostConfig.toUrl(path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("app", context.getPackageName()).put("token", token).put("auto_init", autoInit).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() / 100 != 2) {
            throw new IllegalStateException("Messaging service answered " + connection.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        return new JSONObject(body.toString("UTF-8"));
    }
}
