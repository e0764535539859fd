// Stands in for androidx.core's WindowCompat API 28 helper (renamed): the display cutout mode.
package app.ui;

import android.view.WindowManager;

public final class EventParcel {

    public static void setDisplayCutoutMode(WindowManager.LayoutParams layout, int mode) {
        layout.layoutInDisplayCutoutMode = mode;
    }
}
