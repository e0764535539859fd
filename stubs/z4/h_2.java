// Stands in for okhttp3.internal.connection.RealCall (renamed): e() executes the request.
package z4;

import app.ui.AccountStore;

import java.io.IOException;

public final class h_2 {
    public final v4.q c;
    public final AccountStore d;

    public h_2(v4.q client, AccountStore request, boolean forWebSocket) {
        this.c = client;
        this.d = request;
    }

    public v4.t_2 e() throws IOException {
        return new v4.t_2(c.client.newCall(v4.q.request(d)).execute());
    }
}
