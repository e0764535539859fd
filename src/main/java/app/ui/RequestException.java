/*
 * Checked exception that carries only a message string.
 */
package app.ui;

public final class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
