/*
 * Applies a picked list index to a RequestsPanel by reading the chosen string from choices. Mode 0
 * sets the default answer type. Mode 1 clears the selection, bumps generation and saves the
 * workspace through accountSource before refreshIfWorkspaceChanged. Any other mode sets
 * workspaceId, clears pendingKeys and reloads.
 */
package app.agent.ui;

import java.util.ArrayList;

public final class IndexSelectHandler implements IndexCallback {
    public final int action;
    public final RequestsPanel panel;
    public final ArrayList choices;

    public IndexSelectHandler(RequestsPanel requestsPanel, ArrayList arrayList, int i) {
        this.action = i;
        this.panel = requestsPanel;
        this.choices = arrayList;
    }

    @Override
    public final void onSelected(int index) {
        switch (this.action) {
            case 0:
                // index must lie within choices, or ArrayList.get throws
                // IndexOutOfBoundsException.
                this.panel.defaultAnswerType = (String) this.choices.get(index);
                return;
            case 1:
                String workspaceId = (String) this.choices.get(index);
                this.panel.selectedItemId = "";
                this.panel.conversation = null;
                this.panel.generation++;
                this.panel.parentItemId = "";
                this.panel.accountSource.saveWorkspace(workspaceId);
                this.panel.refreshIfWorkspaceChanged();
                return;
            default:
                this.panel.workspaceId = (String) this.choices.get(index);
                this.panel.pendingKeys.clear();
                RequestsPanel.requestId();
                this.panel.load(null);
                return;
        }
    }
}
