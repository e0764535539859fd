// Stands in for okhttp3.Authenticator (renamed): a = NONE, b = JAVA_NET_AUTHENTICATOR.
package v4;

import okhttp3.Authenticator;

public final class b_2 {
    public static final b_2 a = new b_2(Authenticator.NONE);
    public static final b_2 b = new b_2(Authenticator.JAVA_NET_AUTHENTICATOR);
    public final Authenticator c;

    public b_2(Authenticator c) {
        this.c = c;
    }
}
