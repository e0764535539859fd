/*
 * Checked exception that carries a message and an optional cause.
 */
package app.ui;

public final class OutboxException extends Exception {
    public OutboxException(String message) {
        super(message);
    }

    public OutboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
