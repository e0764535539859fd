/*
 * WebSocket listener shared by two clients chosen by mode: 0 logs under the chat tag and posts
 * ChatSocketStateRunnable, while any other mode logs under the friends tag and posts
 * BridgeCallbackRunnable. Each callback updates the owning WebSocketClient's connected and socket
 * fields directly, then posts follow-up work to client.handler, so that work runs on the handler's
 * thread. Once client.closed is set, close and failure events are no longer forwarded, messages
 * are dropped, and a socket that opens late is closed at once.
 */
package app.ui;

import android.os.Handler;
import android.util.Log;

import http.HttpReply;
import http.SocketHandle;
import realtime.SocketSession;
import websocket.SocketListener;

import org.json.JSONObject;

public final class EchoMindSocketListener extends SocketListener {
    /**
     * 0 selects the chat log tag and runnables; any other value selects the friends ones.
     */
    public final int mode;
    public final Object owner;

    public EchoMindSocketListener(int mode, Object owner) {
        super();
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * Clears the connection state even after a deliberate close, but forwards the close reason,
     * with code 0, only while client.closed is false.
     */
    @Override public void onClosed(int code, String reason) {
        switch (this.mode) {
            case 0: {
                WebSocketClient client = (WebSocketClient) this.owner;
                client.connected = false;
                client.socket = null;
                Log.i("EchoMindChatWS", "Closed (code " + code + ")");
                if (!client.closed) {
                    ((Handler) client.handler).post(new ChatSocketStateRunnable(this, reason, 0));
                }
                return;
            }
            default: {
                WebSocketClient client = (WebSocketClient) this.owner;
                client.connected = false;
                client.socket = null;
                Log.i("EchoMindFriendsWS", "Closed (code " + code + ")");
                if (!client.closed) {
                    ((Handler) client.handler).post(new BridgeCallbackRunnable(this, reason, 0));
                }
                return;
            }
        }
    }

    /**
     * Builds a detail string from the exception class and trimmed message, prefixed by the HTTP
     * status line when a response exists; e.g. an IOException "reset" with a 403 Forbidden
     * response gives "HTTP 403 Forbidden · IOException: reset", posted with code 1 to tell it
     * apart from a close (0).
     */
    @Override public void onFailure(Exception error, HttpReply response) {
        switch (this.mode) {
            case 0: {
                WebSocketClient client = (WebSocketClient) this.owner;
                client.connected = false;
                client.socket = null;
                if (!client.closed) {
                    String message = error.getClass().getSimpleName();
                    // A null or blank message leaves only the class name.
                    if (error.getMessage() != null && !error.getMessage().trim().isEmpty()) {
                        message = message + ": " + error.getMessage().trim();
                    }
                    String detail = response == null
                            ? message
                            : "HTTP " + response.code + " " + response.message + " \u00b7 " + message;
                    Log.w(
                            "EchoMindChatWS",
                            "Connection failed" + (response == null ? "" : " (HTTP " + response.code + ")"),
                            error
                    );
                    ((Handler) client.handler).post(new ChatSocketStateRunnable(this, detail, 1));
                }
                return;
            }
            default: {
                WebSocketClient client = (WebSocketClient) this.owner;
                client.connected = false;
                client.socket = null;
                // Same handling as mode 0, with the friends log tag and BridgeCallbackRunnable.
                if (!client.closed) {
                    String message = error.getClass().getSimpleName();
                    if (error.getMessage() != null && !error.getMessage().trim().isEmpty()) {
                        message = message + ": " + error.getMessage().trim();
                    }
                    String detail = response == null
                            ? message
                            : "HTTP " + response.code + " " + response.message + " \u00b7 " + message;
                    Log.w(
                            "EchoMindFriendsWS",
                            "Connection failed" + (response == null ? "" : " (HTTP " + response.code + ")"),
                            error
                    );
                    ((Handler) client.handler).post(new BridgeCallbackRunnable(this, detail, 1));
                }
                return;
            }
        }
    }

    /**
     * Each text frame is parsed as JSON and posted as a LocationParcel tagged 0 or 1; bodies that
     * are not valid JSON, and any other exception here, are silently dropped.
     */
    @Override public void onMessage(String body) {
        switch (this.mode) {
            case 0: {
                WebSocketClient client = (WebSocketClient) this.owner;
                if (!client.closed) {
                    try {
                        JSONObject event = new JSONObject(body);
                        Log.i("EchoMindChatWS", "Received type=" + event.optString("type", ""));
                        ((Handler) client.handler).post(new LocationParcel(this, 0, event));
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
            default: {
                WebSocketClient client = (WebSocketClient) this.owner;
                if (!client.closed) {
                    try {
                        JSONObject event = new JSONObject(body);
                        ((Handler) client.handler).post(new LocationParcel(this, 1, event));
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
        }
    }

    @Override public void onOpen(SocketHandle socket, HttpReply handshake) {
        switch (this.mode) {
            case 0: {
                WebSocketClient client = (WebSocketClient) this.owner;
                // A socket that opens after the client was closed is closed at once with 1000, the
                // WebSocket normal-closure code.
                if (client.closed) {
                    ((SocketSession) socket).close(1000, "client closed");
                    return;
                }
                // Marked connected before the open callback is posted, with code 4 for this mode
                // and 5 for the other.
                client.connected = true;
                Log.i("EchoMindChatWS", "Connected (HTTP " + handshake.code + ")");
                ((Handler) client.handler).post(new androidx.activity.c(4, this));
                return;
            }
            default: {
                WebSocketClient client = (WebSocketClient) this.owner;
                if (client.closed) {
                    ((SocketSession) socket).close(1000, "client closed");
                    return;
                }
                client.connected = true;
                Log.i("EchoMindFriendsWS", "Connected (HTTP " + handshake.code + ")");
                ((Handler) client.handler).post(new androidx.activity.c(5, this));
                return;
            }
        }
    }
}
