package androidx.fragment.app;

import app.agent.ui.RequestsPanel;
import app.agent.ui.UiAction;

/**
 * Stands in for androidx OnBackPressedCallback: a back handler that acts only while enabled (a).
 * Kind 3 steps a RequestsPanel sheet back from a request to its list. c is told when a changes.
 */
public class d_2 {
    public final int kind;
    public final Object target;
    public boolean a;
    public f4.g_2 c;

    public d_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void handleOnBackPressed() {
        new UiAction((RequestsPanel) target, 11).run();
    }
}
