// Stands in for androidx.core's WindowInsetsControllerCompat before API 26 (renamed).
package insets;

import android.view.Window;

import core.InsetsController;

public final class InsetsControllerLegacy extends InsetsController {

    public InsetsControllerLegacy(Window window) {
        super(window);
    }
}
