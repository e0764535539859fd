/*
 * Asks the user to confirm removing a workspace member or revoking an invitation, with text built
 * from the member's username and the workspace name. Both modes pass the same remove action with
 * the member's user_id as target_id. Only the title and message differ.
 */
package app.agent.ui;

import org.json.JSONObject;

public final class MemberActionTask implements Runnable {
    public final int action;
    public final RequestsPanel panel;
    public final JSONObject member;
    public final JSONObject workspace;

    public MemberActionTask(RequestsPanel requestsPanel, JSONObject jSONObject, JSONObject jSONObject2, int i) {
        this.action = i;
        this.panel = requestsPanel;
        this.member = jSONObject;
        this.workspace = jSONObject2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                String str = "Remove @" + this.member.optString("username") + " from " + this.workspace.optString("name") + "? Their open organization requests will be cancelled. Personal chats and files stay unchanged.";
                // optLong gives 0 when user_id is missing, so target_id would then be 0.
                this.panel.confirm("Remove member?", str, "action", "remove", "target_id", this.member.optLong("user_id"));
                return;
            default:
                String str2 = "@" + this.member.optString("username") + " will no longer be able to join " + this.workspace.optString("name") + " with this invitation.";
                this.panel.confirm("Revoke invitation?", str2, "action", "remove", "target_id", this.member.optLong("user_id"));
                return;
        }
    }
}
