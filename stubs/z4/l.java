package z4;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import okio.BufferedSink;
import okio.BufferedSource;

// Stands in for okhttp's RealConnection (renamed by the app build): d its socket, h/i its source and
// sink, g its HTTP/2 connection (null for HTTP/1), b its route; j no new exchanges, l_2 route
// failures, m successes, n refused streams.
public final class l {

    public static final Set<Object> failedRoutes = Collections.synchronizedSet(new LinkedHashSet<>());

    public Socket d;
    public BufferedSource h;
    public BufferedSink i;
    public Object g;
    public Object b;
    public boolean j;
    public int l_2;
    public int m;
    public int n;

    public synchronized void k() {
        j = true;
    }

    /** Remembers a route that failed to connect, so new connections avoid it. */
    public static void d(Object client, Object route, IOException failure) {
        failedRoutes.add(route);
    }

}
