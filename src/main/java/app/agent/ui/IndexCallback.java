package app.agent.ui;

/**
 * Receives the position picked in a RequestsPanel spinner.
 */
public interface IndexCallback {
    void onSelected(int index);
}
