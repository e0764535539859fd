package app.ui;

/** Checked exception carrying a message. */
public final class FetchException extends Exception {
    /**
     * The message goes straight to Exception; no cause is kept.
     */
    public FetchException(String message) {
        super(message);
    }
}
