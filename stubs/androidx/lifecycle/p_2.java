// Stands in for androidx.core's window helpers (renamed): i and r turn off the forced contrast
// scrim of the status and navigation bars (API 29+); h and q set and clear Google Play services as
// the notification delegate.
package androidx.lifecycle;

import android.app.NotificationManager;
import android.view.Window;

public final class p_2 {

    public static void i(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void r(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    public static void h(NotificationManager manager) {
        manager.setNotificationDelegate("com.google.android.gms");
    }

    public static void q(NotificationManager manager) {
        manager.setNotificationDelegate(null);
    }
}
