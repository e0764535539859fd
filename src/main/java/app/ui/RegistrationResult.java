package app.ui;

/**
 * What the server answered to a registration or to a confirmation-email request: the reported
 * email (or the registration message), whether the email changed (or must still be confirmed),
 * whether the mail went out and whether the address is confirmed.
 */
public final class RegistrationResult {
    public final String email;
    public final boolean emailChanged;
    public final boolean sent;
    public final boolean confirmed;
    public final int kind;

    public RegistrationResult(String email, boolean emailChanged, boolean sent, boolean confirmed, int kind) {
        this.email = email;
        this.emailChanged = emailChanged;
        this.sent = sent;
        this.confirmed = confirmed;
        this.kind = kind;
    }
}
