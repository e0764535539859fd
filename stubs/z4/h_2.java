// Stands in for okhttp3.internal.connection.RealCall (renamed): e() executes the request; g its
// timeout, l set once the timeout ended early, q set when canceled.
package z4;

import app.ui.AccountStore;

import java.io.IOException;

public final class h_2 {
    public final v4.q c;
    public final AccountStore d;
    public final Timeout g = new Timeout();
    public boolean l;
    public volatile boolean q;

    public h_2(v4.q client, AccountStore request, boolean forWebSocket) {
        this.c = client;
        this.d = request;
    }

    public v4.t_2 e() throws IOException {
        return new v4.t_2(c.client.newCall(v4.q.request(d)).execute());
    }

    /** A message of an exchange is done; the real call behind this one keeps the exchange state. */
    public IOException h(app.ui.BriefParser exchange, boolean requestDone, boolean responseDone, IOException e) {
        return e;
    }

    public static final class Timeout extends okio.AsyncTimeout {
        public boolean j() {
            return exit();
        }
    }
}
