/*
 * Confirms a rename or delete of a workspace from a dialog. It reads the trimmed input and sends
 * the action only after both the session check and the name check pass.
 */
package app.agent.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.activity.SharedHelpers;

public final class WorkspaceRenameListener implements View.OnClickListener {
    public final String workspaceKey;
    public final boolean isDelete;
    public final AlertDialog dialog;
    public final EditText input;
    public final String originalName;
    public final String workspaceId;
    public final RequestsPanel presenter;

    public WorkspaceRenameListener(AlertDialog dialog, EditText input, RequestsPanel presenter, String workspaceKey, String workspaceId, String originalName, boolean isDelete) {
        this.presenter = presenter;
        this.workspaceKey = workspaceKey;
        this.input = input;
        this.workspaceId = workspaceId;
        this.originalName = originalName;
        this.isDelete = isDelete;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        String str = SharedHelpers.trimmedText(this.input);
        String wsName = this.workspaceKey;
        String wsSel = this.workspaceId;
        // If either check fails, the dialog stays open and nothing is sent, so the input can be
        // corrected.
        if (this.presenter.isCurrentSession(wsName, wsSel) && RequestsPanel.checkOrganizationName(this.originalName, str, this.isDelete)) {
            this.dialog.dismiss();
            // For a delete the input goes as confirmation_name, and for a rename it goes as the
            // new name. Both carry the workspace id.
            this.presenter.sendAction("action", this.isDelete ? "delete" : "rename", "workspace_id", wsSel, this.isDelete ? "confirmation_name" : "name", str);
        }
    }
}
