package app.agent.ui;

/**
 * A failed Agent check or request whose message can be shown to the user as it is.
 */
public final class AgentException extends Exception {
    public AgentException(String message) {
        super(message);
    }
}
