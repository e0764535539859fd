/*
 * Checked exception that carries only a message, with no cause attached.
 */
package app.ui;

public class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }
}
