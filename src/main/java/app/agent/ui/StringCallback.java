package app.agent.ui;

/**
 * CallbackTextWatcher calls this with the full current text on every change.
 */
public interface StringCallback {
    /** Receives the current text of a watched field. */
    void accept(String value);
}
