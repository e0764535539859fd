// Stands in for okhttp3.internal.Util (renamed): the duration check of the client builder, handed
// on to okhttp's own.
package w4;

import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

public final class b_2 {

    public static int b(String name, long duration, TimeUnit unit) {
        return Util.checkDuration(name, duration, unit);
    }
}
