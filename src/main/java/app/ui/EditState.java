package app.ui;

public final class EditState {

    public final boolean googleEnabled;
    public final boolean appleEnabled;
    public final boolean invitationRequired;
    public final boolean invitationShown;

    public EditState(boolean googleEnabled, boolean appleEnabled, boolean invitationRequired, boolean invitationVisible) {
        this.googleEnabled = googleEnabled;
        this.appleEnabled = appleEnabled;
        this.invitationRequired = invitationRequired;
        // A required invitation is always shown; invitationVisible can also show an optional one.
        this.invitationShown = invitationRequired || invitationVisible;
    }
}
