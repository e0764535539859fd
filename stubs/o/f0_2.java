// Stands in for androidx.core's WindowInsetsCompat.Impl (renamed): insets by type mask, the
// masks being the platform's WindowInsets.Type values.
package o;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class f0_2 {
    public final WindowInsets insets;

    public f0_2(WindowInsets insets) {
        this.insets = insets;
    }

    public k.a_2 h(int typeMask) {
        Insets value = insets.getInsets(typeMask);
        return new k.a_2(value.left, value.top, value.right, value.bottom);
    }
}
