// Stands in for androidx.core's ViewCompat.setOnApplyWindowInsetsListener (renamed).
package insets;

import android.view.View;

public final class ViewInsets {

    public static void setListener(View view, o.g_2 listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.c(new o.i0_2(insets)).a.insets);
    }
}
