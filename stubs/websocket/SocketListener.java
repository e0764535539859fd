// Stands in for okhttp3.WebSocketListener (renamed): hands the real listener's events on in the
// app's shapes, with the socket as a realtime.SocketSession around the real one.
package websocket;

import http.HttpReply;
import http.SocketHandle;
import realtime.SocketSession;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public abstract class SocketListener extends WebSocketListener {
    public abstract void onOpen(SocketHandle socket, HttpReply handshake);

    public abstract void onMessage(String text);

    public abstract void onClosed(int code, String reason);

    public abstract void onFailure(Exception error, HttpReply response);

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        SocketSession session = new SocketSession();
        session.c = webSocket;
        onOpen(session, new HttpReply(response));
    }

    @Override
    public final void onMessage(WebSocket webSocket, String text) {
        onMessage(text);
    }

    @Override
    public final void onClosing(WebSocket webSocket, int code, String reason) {
        // OkHttp's default onClosing does nothing; this stub answers the peer's close with code
        // 1000 at once.
        webSocket.close(1000, null);
    }

    @Override
    public final void onClosed(WebSocket webSocket, int code, String reason) {
        onClosed(code, reason);
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
        onFailure(t instanceof Exception ? (Exception) t : new Exception(t), response == null ? null : new HttpReply(response));
    }
}
