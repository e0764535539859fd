// Stands in for okhttp3.internal.connection.RealCall (renamed): c its client, g its timeout, l set
// once the timeout ended early, q set when canceled.
package z4;

import app.ui.AccountStore;

import java.io.IOException;

import okhttp3.OkHttpClient;

public final class h_2 {
    public final OkHttpClient c;
    public final AccountStore d;
    public final Timeout g = new Timeout();
    public boolean l;
    public volatile boolean q;

    public h_2(OkHttpClient client, AccountStore request, boolean forWebSocket) {
        this.c = client;
        this.d = request;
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
