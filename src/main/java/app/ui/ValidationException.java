/*
 * An AppException subtype that carries only a message, passed unchanged to the superclass.
 */
package app.ui;

public final class ValidationException extends AppException {
    public ValidationException(String message) {
        super(message);
    }
}
