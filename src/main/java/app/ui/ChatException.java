/*
 * Checked exception for chat failures, with the usual message and cause constructors.
 */
package app.ui;

public final class ChatException extends Exception {
    public ChatException() {
    }

    public ChatException(String message) {
        super(message);
    }

    public ChatException(String message, Throwable cause) {
        super(message, cause);
    }
}
