package app.agent.ui;

import org.json.JSONObject;

/**
 * Outcome of one RequestsPanel load, applied on the UI thread by UiTask5 19. A null organization
 * means no overview came back.
 */
public final class SyncSnapshot {
    public final JSONObject organization;
    public final String message;
    public final boolean selectionInvalid;
    public final boolean failed;
    public final boolean actionApplied;
    public final boolean discardAction;

    public SyncSnapshot(JSONObject organization, String message, boolean selectionInvalid, boolean failed, boolean actionApplied, boolean discardAction) {
        this.organization = organization;
        this.message = message;
        this.selectionInvalid = selectionInvalid;
        this.failed = failed;
        this.actionApplied = actionApplied;
        this.discardAction = discardAction;
    }
}
