package app.ui;

public final class EditState {

    public final boolean canEdit;
    public final boolean canShare;
    public final boolean isLocked;
    public final boolean restricted;

    public EditState(boolean canEdit, boolean canShare, boolean isLocked, boolean forceRestricted) {
        this.canEdit = canEdit;
        this.canShare = canShare;
        this.isLocked = isLocked;
        // A locked state is always restricted; forceRestricted can also restrict an unlocked one.
        this.restricted = isLocked || forceRestricted;
    }
}
