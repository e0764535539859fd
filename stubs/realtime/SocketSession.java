// Stands in for okhttp3.internal.ws.RealWebSocket (renamed): the open socket, held in c.
package realtime;

import http.SocketHandle;

import okhttp3.WebSocket;

public class SocketSession implements SocketHandle {
    public WebSocket c;

    @Override
    public boolean close(int code, String reason) {
        return c.close(code, reason);
    }
}
