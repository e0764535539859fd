/*
 * Dialog click listener that acts on its target by mode: 0 writes a "later" preference, 1 closes
 * an AgentPlansDialog, and any other mode stops a DictationController. The clicked button index is
 * not consulted.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public DialogClickListener2(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            // Same seven-day "later" timestamp as the cancel listener, written here on any button
            // click.
            case 0:
                ((SharedPreferences) this.target).edit().putLong("later", System.currentTimeMillis() + 604800000).apply();
                return;
            case 1:
                ((AgentPlansDialog) this.target).close();
                return;
            default:
                ((DictationController) this.target).stop();
                return;
        }
    }
}
