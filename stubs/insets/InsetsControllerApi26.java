// Stands in for androidx.core's WindowInsetsControllerCompat API 26 impl (renamed).
package insets;

import android.view.Window;

import core.InsetsController;

public final class InsetsControllerApi26 extends InsetsController {

    public InsetsControllerApi26(Window window) {
        super(window);
    }
}
