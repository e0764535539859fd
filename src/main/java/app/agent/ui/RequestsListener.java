package app.agent.ui;

/**
 * Told when a RequestsPanel has switched to a confirmed workspace.
 */
public interface RequestsListener {
    void run();
}
