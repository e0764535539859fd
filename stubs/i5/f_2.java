// Stands in for okhttp3.WebSocket (renamed): g sends text, b closes.
package i5;

import realtime.SocketSession;

public final class f_2 extends SocketSession {

    public boolean g(String text) {
        return c.send(text);
    }

    public boolean b(int code, String reason) {
        return close(code, reason);
    }
}
