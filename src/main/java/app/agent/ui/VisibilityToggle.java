/*
 * Flips a LinearLayout between GONE and VISIBLE on each run; both mode values run the same toggle.
 */
package app.agent.ui;

import android.view.View;
import android.widget.LinearLayout;

public final class VisibilityToggle implements Runnable {
    public final int mode;
    public final LinearLayout target;

    public VisibilityToggle(LinearLayout linearLayout, int i) {
        this.mode = i;
        this.target = linearLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0: {
                View view = this.target;
                // An INVISIBLE view counts as not GONE, so it becomes GONE rather than VISIBLE.
                view.setVisibility(view.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                return;
            }
            default: {
                View view = this.target;
                view.setVisibility(view.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                return;
            }
        }
    }
}
