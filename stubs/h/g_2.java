package h;

// Stands in for androidx.concurrent's AbstractResolvableFuture (renamed by the app build): a value
// set once (i stands for null, Failure for an exception); d wakes the waiters.
public class g_2 {

    public static final Object i = new Object();
    public static final Cas h_3 = new Cas();

    public volatile Object value;

    public static final class Cas {
        public synchronized boolean c(g_2 future, Object expect, Object update) {
            if (future.value != expect) {
                return false;
            }
            future.value = update;
            return true;
        }
    }

    public static final class Failure {
        public final Throwable error;

        public Failure(Throwable error) {
            this.error = error;
        }
    }

    public static void d(g_2 future) {
        synchronized (future) {
            future.notifyAll();
        }
    }

}
