/*
 * Builds one shared OkHttp client when the class loads. The client stores no cookies, makes no
 * authentication retries and follows no redirects. It uses a seven-second connect timeout and a
 * twelve-second limit on each whole call.
 */
package app.ui;

import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

public abstract class HttpClientHolder {
    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(CookieJar.NO_COOKIES);
        Authenticator authenticator = Authenticator.NONE;
        builder.authenticator(authenticator);
        // A changed proxy authenticator invalidates the cached route database.
        builder.proxyAuthenticator(authenticator);
        // With both redirect flags off, a 3xx reply is returned to the caller unchanged.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(7L, unit);
        builder.callTimeout(12L, unit);
        httpClient = builder.build();
    }
}
