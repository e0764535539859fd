package app.tasks;

import app.agent.ui.RequestsPanel;

/**
 * Delayed panel work. Kind 8 refreshes a RequestsPanel embedded in the Agent chat once, after it
 * has been open for a while, so its request counts catch up.
 */
public final class HandlerHost implements Runnable {
    public final int kind;
    public final Object target;

    public HandlerHost(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ((RequestsPanel) target).load(null);
    }
}
