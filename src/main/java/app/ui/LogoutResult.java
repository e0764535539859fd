package app.ui;

/** The message shown after a sign-out. */
public final class LogoutResult {
    public final String message;
    public final byte kind;

    public LogoutResult(String message, byte kind) {
        this.message = message;
        this.kind = kind;
    }
}
