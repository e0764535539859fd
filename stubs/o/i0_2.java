// Stands in for androidx.core's WindowInsetsCompat (renamed); a holds the platform insets.
package o;

import android.view.WindowInsets;

public final class i0_2 {
    public final f0_2 a;

    public i0_2(WindowInsets insets) {
        this.a = new f0_2(insets);
    }
}
