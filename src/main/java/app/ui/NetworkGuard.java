package app.ui;

import android.os.Looper;

/**
 * Blocking network calls must stay off the main thread.
 */
public final class NetworkGuard {
    private NetworkGuard() {
    }

    public static void check() throws ChatException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new ChatException("Network requests cannot run on the main thread.");
        }
    }
}
