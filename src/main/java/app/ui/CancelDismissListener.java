/*
 * Dialog cancel listener that acts by mode: mode 0 treats the target as SharedPreferences, and any
 * other mode treats it as a Runnable to invoke.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import art.lazying.echomind.MainActivity;

public final class CancelDismissListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final Object target;

    public CancelDismissListener(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.mode) {
            // Stores "later" as now plus 604800000 ms, which is seven days, through apply, so the
            // write finishes asynchronously.
            case 0:
                ((SharedPreferences) this.target).edit().putLong("later", System.currentTimeMillis() + 604800000).apply();
                return;
            default:
                Runnable runnable = (Runnable) this.target;
                int i = MainActivity.INK_COLOR;
                runnable.run();
                return;
        }
    }
}
