/*
 * A dialog button listener that runs its stored Runnable on any click, whichever button was
 * pressed.
 */
package app.ui;

import android.content.DialogInterface;

import art.lazying.echomind.MainActivity;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int mode;
    public final Runnable action;

    public DialogClickListener3(Runnable runnable, int i) {
        this.mode = i;
        this.action = runnable;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int i;
        int i2 = this.mode;
        Runnable runnable = this.action;
        // Mode 0 runs the action directly and throws NullPointerException if it is null. Every
        // other mode skips a null action, so mode 0 needs a non-null Runnable.
        switch (i2) {
            case 0:
                i = MainActivity.INK_COLOR;
                runnable.run();
                return;
            default:
                i = MainActivity.INK_COLOR;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
        }
    }
}
