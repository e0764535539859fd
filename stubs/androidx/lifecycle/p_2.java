// Stands in for androidx.core's window helpers (renamed): i and r turn off the forced contrast
// scrim of the status and navigation bars (API 29+).
package androidx.lifecycle;

import android.view.Window;

public final class p_2 {

    public static void i(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void r(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
