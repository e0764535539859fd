package app.ui;

import java.util.concurrent.TimeUnit;

/**
 * One client is built once, when the class loads, and shared by every caller. Both durations are
 * in seconds: 7 and 12.
 */
public abstract class HttpClientHolder {
    public static final v4.q httpClient;

    static {
        v4.p_2 builder = new v4.p_2();
        builder.j = v4.b_2.b;
        v4.b_2 dns = v4.b_2.a;
        builder.g = dns;
        // A changed resolver invalidates the cached route database.
        if (!dns.equals(builder.m)) {
            builder.B = null;
        }
        builder.m = dns;
        builder.h = false;
        builder.i = false;
        TimeUnit unit = TimeUnit.SECONDS;
        builder.w = w4.b_2.b("timeout", 7L, unit);
        builder.v = w4.b_2.b("timeout", 12L, unit);
        httpClient = new v4.q(builder);
    }
}
