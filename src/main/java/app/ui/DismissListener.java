package app.ui;

import android.content.DialogInterface;

import app.agent.ui.RequestsPanel;

/** Cleans up the owner selected by mode when its dialog is dismissed. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    /**
     * Mode 0 needs an AgentPlansDialog owner, 1 a DictationController, and any other value a
     * RequestsPanel.
     */
    public final int mode;
    public final Object owner;

    public DismissListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override public final void onDismiss(DialogInterface it) {
        switch (mode) {
            case 0:
                ((AgentPlansDialog) owner).close();
                break;
            case 1: {
                DictationController controller = (DictationController) owner;
                // Only forget the dialog if it is still the active one.
                if (controller.activeDialog == it) {
                    // The target is cleared together with the dialog so the two never refer to
                    // different dialogs.
                    controller.activeDialog = null;
                    controller.activeTarget = null;
                }
                break;
            }
            default:
                ((RequestsPanel) owner).destroy();
                break;
        }
    }
}
