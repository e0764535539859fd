package app.agent.ui;

import android.widget.LinearLayout;

/**
 * Receives the root layout of an embedded RequestsPanel instead of a dialog.
 */
public interface LayoutHost {
    void attach(LinearLayout layout);
}
