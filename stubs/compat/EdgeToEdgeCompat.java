// Stands in for androidx.core's WindowCompat (renamed): the window draws behind the system bars.
package compat;

import android.view.Window;

public final class EdgeToEdgeCompat {

    public static void applyApi35(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void applyApi30(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
