package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Push registration runs on one background thread; its outcome is reported on the UI thread. */
public final class PushNotifications {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Hands the outcome to the provider's activity; a silent re-registration has no provider. */
    public static void postToMain(ChatSettingsProvider provider, boolean ok, String message) {
        if (provider != null) {
            new Handler(Looper.getMainLooper()).post(new DispatchTask3(provider, ok, message));
        }
    }

    /** Sets up messaging for the app once: its notification channel and the messaging client. */
    public static void initFirebase(Context context) {
        NativeNotifications.ensureChannel(context);
        FirebaseMessaging.initialize(context.getApplicationContext());
    }
}
