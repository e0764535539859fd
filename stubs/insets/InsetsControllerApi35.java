// Stands in for androidx.core's WindowInsetsControllerCompat API 35 impl (renamed).
package insets;

import android.view.Window;

public final class InsetsControllerApi35 extends InsetsControllerApi30 {

    public InsetsControllerApi35(Window window) {
        super(window);
    }
}
