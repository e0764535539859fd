package app.ui;

/** The server's sign-in providers and whether registration needs (or shows) an invitation code. */
public final class ProviderOptions {
    public final boolean googleEnabled;
    public final boolean appleEnabled;
    public final boolean requiresInvitation;
    public final boolean showsInvitation;

    public ProviderOptions(boolean googleEnabled, boolean appleEnabled, boolean requiresInvitation, boolean showsInvitation) {
        this.googleEnabled = googleEnabled;
        this.appleEnabled = appleEnabled;
        this.requiresInvitation = requiresInvitation;
        this.showsInvitation = showsInvitation;
    }
}
