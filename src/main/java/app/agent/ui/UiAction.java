/*
 * Runs one of fourteen panel actions chosen by the code. It can send create or invite with the
 * drafts TextResultSink stored, reload, switch the request dialog between three filters, or open
 * or close the selected request. It can also save the draft or open AgentWorkspacesActivity. Any
 * code outside 0 to 12 sends the invite.
 */
package app.agent.ui;

import android.app.Activity;
import android.content.Intent;

import art.lazying.echomind.AgentWorkspacesActivity;

public final class UiAction implements Runnable {
    public final int action;
    public final RequestsPanel panel;

    public UiAction(RequestsPanel requestsPanel, int i) {
        this.action = i;
        this.panel = requestsPanel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // organizationName and sessionId are set together in TextResultSink, so running
                // create again without new input sends the same request_id.
                this.panel.sendAction("action", "create", "name", this.panel.organizationName, "request_id", this.panel.sessionId);
                return;
            case 1:
                this.panel.load(null);
                return;
            case 2:
                this.panel.showRequestsDialog();
                return;
            case 3:
                this.panel.requestPayload = null;
                this.panel.renderWorkspaces();
                return;
            case 4:
                // The item id is read before showRequestsDialog and written back after it, so the
                // selection holds whatever that call does to selectedItemId.
                this.panel.selectedItemId = this.panel.selectedItem.optString("item_id");
                String optString = this.panel.selectedItem.optString("item_id");
                this.panel.showRequestsDialog();
                this.panel.selectedItemId = optString;
                this.panel.renderRequestDialog();
                this.panel.loadConversation();
                return;
            case 5:
                this.panel.saveDraft();
                this.panel.renderWorkspaces();
                return;
            case 6:
                this.panel.prepareAsk(null);
                return;
            case 7:
                // The sheet is dismissed first, then the workspaces activity is started from the
                // panel's activity.
                this.panel.sheetDialog.dismiss();
                Activity activity = this.panel.activity;
                activity.startActivity(new Intent(activity, AgentWorkspacesActivity.class));
                return;
            case 8:
                // Codes 8, 9 and 10 pick one of three filters: neither flag, handled only, or
                // updates only. These codes never set both flags.
                this.panel.showUpdates = false;
                this.panel.showHandled = false;
                this.panel.renderRequestDialog();
                return;
            case 9:
                this.panel.showUpdates = false;
                this.panel.showHandled = true;
                this.panel.renderRequestDialog();
                return;
            case 10:
                this.panel.showUpdates = true;
                this.panel.showHandled = false;
                this.panel.renderRequestDialog();
                return;
            case 11:
                // With no selected item the sheet closes; otherwise the dialog goes back from the
                // item to the list by clearing the selection and its conversation.
                if (this.panel.selectedItemId.isEmpty()) {
                    this.panel.sheetDialog.dismiss();
                    return;
                } else {
                    this.panel.selectedItemId = "";
                    this.panel.conversation = null;
                    this.panel.renderRequestDialog();
                    return;
                }
            case 12:
                this.panel.load(null);
                return;
            default:
                this.panel.sendAction("action", "invite", "username", this.panel.inviteUsername);
                return;
        }
    }
}
