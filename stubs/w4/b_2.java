// Stands in for okhttp3.internal.Util (renamed): the duration check of the client builder.
package w4;

import java.util.concurrent.TimeUnit;

public final class b_2 {

    /** The duration in milliseconds, checked as okhttp checks builder durations. */
    public static int b(String name, long duration, TimeUnit unit) {
        if (duration < 0) {
            throw new IllegalStateException(name + " < 0");
        }
        long millis = unit.toMillis(duration);
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(name + " too large.");
        }
        if (millis == 0 && duration > 0) {
            throw new IllegalArgumentException(name + " too small.");
        }
        return (int) millis;
    }
}
