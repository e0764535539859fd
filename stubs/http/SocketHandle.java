// Stands in for okhttp3.WebSocket (renamed) as the socket handed to SocketListener.onOpen.
package http;

public interface SocketHandle {
    boolean close(int code, String reason);
}
