// Stands in for okhttp3.OkHttpClient (renamed): hands on to the real client built from p_2.
package v4;

import app.ui.AccountStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class q {
    public final OkHttpClient client;
    public final Dispatcher c_2;
    public final Pool d;

    public q(p_2 builder) {
        TimeUnit ms = TimeUnit.MILLISECONDS;
        client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(builder.f)
                .authenticator(builder.g.c)
                .proxyAuthenticator(builder.m.c)
                .followRedirects(builder.h)
                .followSslRedirects(builder.i)
                .callTimeout(builder.v, ms)
                .connectTimeout(builder.w, ms)
                .readTimeout(builder.x, ms)
                .pingInterval(builder.z, ms)
                .build();
        c_2 = new Dispatcher(client);
        d = new Pool(client);
    }

    /** Opens a web socket for a request (AccountStore kind 7); events go to the listener. */
    public i5.f_2 a(AccountStore request, websocket.SocketListener listener) {
        i5.f_2 socket = new i5.f_2();
        listener.session = socket;
        socket.c = client.newWebSocket(request(request), listener);
        return socket;
    }

    /** The real request of an AccountStore kind 7 (url, method, headers). */
    public static Request request(AccountStore request) {
        return new Request.Builder()
                .url((HttpUrl) request.first)
                .headers((Headers) request.third)
                .method((String) request.second, null)
                .build();
    }

    public static final class Dispatcher {
        public final OkHttpClient client;

        Dispatcher(OkHttpClient client) {
            this.client = client;
        }

        public ExecutorService c() {
            return client.dispatcher().executorService();
        }
    }

    public static final class Pool {
        public final OkHttpClient client;

        Pool(OkHttpClient client) {
            this.client = client;
        }

        public void m() {
            client.connectionPool().evictAll();
        }
    }
}
