/*
 * Wraps an OkHttp WebSocket to the /ws/friends endpoint, authenticated by a session id. Mode 0
 * instances belong to MainActivity and mode 1 instances to an Activity that is also a
 * ResultListener; both connect the same way, shut down their own OkHttpClient on close, and gate
 * outgoing AI event types on AiConsent. Calls go connect, then send while isOpen is true, then
 * close, and after close the instance never reconnects. A third constructor builds a mode 2
 * instance that holds plain values in the same fields.
 */
package app.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.reward.RewardPresentationState;

import art.lazying.echomind.MainActivity;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import httputil.Requests;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

public final class WebSocketClient {

    /**
     * Modes 0 and 1 differ in the owner type, the log tag, success logging and null-payload
     * handling; 2 marks the value-holding form.
     */
    public final int mode;
    public final String sessionId;
    public final Object httpClient;
    public final Object handler;
    /**
     * Set by connect as soon as the socket is created and nulled by close; while it is non-null,
     * connect does nothing.
     */
    public Object socket;
    /**
     * connect does not set this, so isOpen and send stay false until it is set to true elsewhere.
     */
    public boolean connected;
    /**
     * Once true, connect returns immediately.
     */
    public boolean closed;
    public final Object owner;

    public WebSocketClient(
            MainActivity owner,
            String sessionId
    ) {
        this.mode = 0;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connecting may take 15 s, there is no read timeout so an idle long-lived socket is not
        // cut off, and a ping every 25 s keeps the socket alive and detects a dead peer.
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(0L, TimeUnit.MILLISECONDS);
        builder.pingInterval(25L, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        this.httpClient = builder.build();
        this.handler = new Handler(Looper.getMainLooper());

        // The id is trimmed once here; a null id throws NullPointerException.
        this.sessionId = sessionId.trim();
        this.owner = owner;
    }

    public WebSocketClient(String session_id, ResultListener resultListener) {

        this.mode = 1;


        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(0L, TimeUnit.MILLISECONDS);
        builder.pingInterval(25L, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        this.httpClient = builder.build();
        this.handler = new Handler(Looper.getMainLooper());

        this.sessionId = session_id.trim();
        // The listener must be an Activity; otherwise the cast throws ClassCastException.
        this.owner = (Activity) resultListener;

    }


    // Opens the friends socket, passing the session as query, header and cookie.
    public void connect() {
        // Calls are no-ops while closed, connected or already holding a socket, so connect can run
        // before every send without opening a second socket.
        if (closed || connected) {
            return;
        }

        if (socket != null) {
            return;
        }
        // An empty session id opens nothing.
        if (!sessionId.isEmpty()) {


            String websocketUrl = AppUtils.websocketUrl("/ws/friends");

            Uri parsedUri = Uri.parse(websocketUrl);


            // The session goes out as both sid and session_id query parameters, encoded by Uri's
            // builder.
            Uri finalUri = parsedUri.buildUpon().
                    appendQueryParameter(
                            "sid", sessionId
                    )
                    .appendQueryParameter("session_id", sessionId).
                    build();


            String url = finalUri.toString();

            RewardPresentationState requestBuilder = new RewardPresentationState(14);

            requestBuilder.setUrl(url);
            requestBuilder.setHeader("X-Session-Id", sessionId);
            requestBuilder.setHeader("Authorization", "Bearer " + sessionId);

            // The cookie value is URL-encoded, e.g. a space becomes +; if encoding throws, the raw
            // id is used.
            String encodedSessionId = sessionId;
            try {
                encodedSessionId = URLEncoder.encode(sessionId, "UTF-8");
            } catch (Exception ignored) {

            }

            requestBuilder.setHeader("Cookie", "session_id=" + encodedSessionId);
            AccountStore request = requestBuilder.buildRequest();


            // The listener receives this client's mode and the client itself; the socket field is
            // set at once, before the handshake finishes.
            socket = ((OkHttpClient) httpClient).newWebSocket(Requests.toOkHttp(request), new EchoMindSocketListener(mode, this));
        }
    }

    public void close() {

        switch (mode) {

            // closed is set first so no later connect reopens the socket; 1000 is the WebSocket
            // normal-closure code.
            case 0: {
                OkHttpClient client = (OkHttpClient) httpClient;

                closed = true;
                connected = false;

                WebSocket currentSocket = (WebSocket) socket;

                if (currentSocket != null) {
                    try {
                        currentSocket.close(1000, "closing");
                    } catch (Exception ignored) {

                    }
                    socket = null;
                }
                // Shutting down the dispatcher's executor and evicting pooled connections releases
                // this client's threads and sockets; the OkHttpClient cannot run new calls
                // afterwards.
                ThreadPoolExecutor pool = (ThreadPoolExecutor) client.dispatcher().executorService();

                pool.shutdown();
                client.connectionPool().evictAll();
                return;


            }

            default: {
                OkHttpClient client = (OkHttpClient) httpClient;
                closed = true;
                connected = false;


                WebSocket currentSocket = (WebSocket) socket;

                if (currentSocket != null) {
                    try {
                        currentSocket.close(1000, "closing");
                    } catch (Exception ignored) {

                    }
                    socket = null;
                }
                ThreadPoolExecutor pool = (ThreadPoolExecutor) client.dispatcher().executorService();

                pool.shutdown();
                client.connectionPool().evictAll();

            }
        }

    }

    /**
     * Both modes require connected to be true and a non-null socket.
     */
    public boolean isOpen() {

        switch (mode) {


            case 0: {
                return connected && socket != null;
            }

            default: {
                if (!connected) {
                    return false;
                }


                WebSocket currentSocket = (WebSocket) socket;

                return currentSocket != null;
            }
        }
    }

    public boolean send(JSONObject payload) {

        switch (mode) {


            case 0: {

                boolean sent = false;

                // A socket that is closed or not yet marked connected rejects the send with a
                // warning and false.
                if (!isOpen()) {
                    Log.w("EchoMindChatWS", "Rejected send because socket is not open");
                    return sent;
                }

                String type = payload.optString("type", "");

                // AI event types may only be sent while AI processing is allowed.
                boolean isAiAction = type != null && AiConsent.aiEventTypes.contains(type);

                // Without consent the AI event is dropped and false is returned. With consent,
                // client and ai_processing are added, and a failure to add them is ignored so the
                // payload still goes out.
                if (isAiAction) {
                    if (!AiConsent.permissionGranted.get()) {
                        Log.w("EchoMindChatWS", "Refused " + type + " because AI processing is not allowed");
                        return sent;
                    }

                    try {
                        payload.put("client", "android");
                        payload.put("ai_processing", AiConsent.permissionGranted.get());
                    } catch (Exception ignored) {

                    }
                }


                WebSocket currentSocket = (WebSocket) socket;

                // OkHttp's send returns false when it does not enqueue the message, for example
                // once the socket has started closing; the caller gets that value.
                sent = currentSocket.send(payload.toString());
                Log.i("EchoMindChatWS", "Sent type=" + payload.optString("type", "") + " accepted=" + sent);

                return sent;
            }


            default: {


                boolean sent = false;


                // Unlike mode 0, a null payload returns false here, and successful sends are not
                // logged.
                if (!isOpen() || payload == null) {

                    return sent;
                }
                String type = payload.optString("type", "");

                boolean isAiAction = type != null && AiConsent.aiEventTypes.contains(type);

                if (isAiAction) {
                    if (!AiConsent.permissionGranted.get()) {
                        Log.w("EchoMindFriendsWS", "Refused " + type + " because AI processing is not allowed");
                        return sent;

                    }
                    try {
                        payload.put("client", "android");
                        payload.put(
                                "ai_processing", AiConsent.permissionGranted.get()
                        );
                    } catch (Exception ignored) {

                    }
                }

                WebSocket currentSocket = (WebSocket) socket;

                sent = currentSocket.send(payload.toString());
                return sent;


            }

        }


    }


    /**
     * Mode 2 form: each field holds one of these values instead of its usual object. For example,
     * httpClient holds trimOrEmpty of occurrenceDate and handler holds trimOrEmpty of user_id, and
     * a null action list is stored as an empty list.
     */
    public WebSocketClient(
            String session_id,
            String occurrenceDate,
            String mode,
            String type,
            String user_id,
            boolean is_open,
            boolean is_closed,
            String security_level,
            String security_level_changed_at,
            List security_actions
    ) {
        this.mode = 2;

        this.sessionId = androidx.activity.result.d_2.trimOrEmpty(session_id);
        this.httpClient = androidx.activity.result.d_2.trimOrEmpty(occurrenceDate);
        androidx.activity.result.d_2.normalizeMode(mode);
        if (!"spark".equals(type)) {
            "deep".equals(type);
        }
        this.handler = androidx.activity.result.d_2.trimOrEmpty(user_id);
        this.connected = is_open;
        this.closed = is_closed;
        this.owner = androidx.activity.result.d_2.trimOrEmpty(security_level);
        this.socket = security_actions == null ? Collections.EMPTY_LIST : security_actions;
    }
}
