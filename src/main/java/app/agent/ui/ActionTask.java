/*
 * Runs one of fifteen RequestsPanel actions, chosen by the integer code given at construction,
 * against the JSONObject target, which is the workspace, user, message, item or organization the
 * action applies to. Most codes pass a fixed action name and one field read from target to panel
 * methods such as sendAction, sendItemAction, showOrganizationDialog, load or confirm. Code 3
 * inserts an @mention into the composer. Code 5 attaches a LAC reward offer to a task message, or
 * removes one, before loading it.
 */
package app.agent.ui;

import android.widget.EditText;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionTask implements Runnable {
    /**
     * Selects the branch in run: codes 0 through 13 each have their own case, and every other
     * value shows the leave confirmation.
     */
    public final int action;
    public final RequestsPanel panel;
    public final JSONObject target;

    public ActionTask(RequestsPanel panel, JSONObject target, int action) {
        this.action = action;
        this.panel = panel;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // optString returns an empty string when workspace_id is missing, so accept and
                // decline still send the key, with an empty value.
                this.panel.sendAction("action", "accept", "workspace_id", this.target.optString("workspace_id"));
                return;
            case 1:
                this.panel.sendAction("action", "decline", "workspace_id", this.target.optString("workspace_id"));
                return;
            case 2:
                this.panel.showOrganizationDialog(this.target, false);
                return;
            case 3: {
                RequestsPanel panel = this.panel;
                // mentionCandidates is keyed by user_id, so picking the same user twice replaces
                // the earlier entry instead of adding a second one.
                Map mentions = panel.mentionCandidates;
                EditText input = panel.composer;
                String text = input.getText().toString();
                int selectionStart = input.getSelectionStart();
                // mentionQuery works from the cursor position; a null result means no mention is
                // being typed there, and nothing changes.
                String query = RequestsPanel.mentionQuery(selectionStart, text);
                // The insert is refused once 8 mentions are held or while the panel is loading.
                // closeCount is bumped and contextUsers reset before the map changes.
                if (query != null && mentions.size() < 8 && !panel.loading) {
                    panel.closeCount++;
                    panel.contextUsers = new JSONArray();
                    JSONObject candidate = this.target;
                    mentions.put(candidate.optLong("user_id"), candidate);
                    String mention = "@" + candidate.optString("username") + " ";
                    // Replace the typed "@query" in front of the cursor with the full mention
                    int start = selectionStart - query.length() - 1;
                    // Example: with text "hi @an", the cursor at 6 and query "an", start is 6 - 2
                    // - 1 = 3. Indexes 3 to 6 become "@ann " (5 chars), and the cursor moves to 3
                    // + 5 = 8, after the trailing space.
                    input.getText().replace(start, selectionStart, mention);
                    input.setSelection(mention.length() + start);
                    panel.renderWorkspaces();
                }
                return;
            }
            case 4:
                this.panel.prepareAsk(this.target);
                return;
            case 5: {
                RequestsPanel panel = this.panel;
                JSONObject message = this.target;
                // Code 5 acts only on a message from the workspace the panel shows now; other
                // messages are dropped with no status.
                if (panel.workspaceId.equals(message.optString("workspace_id"))) {
                    JSONObject content = message.optJSONObject("content");
                    try {
                        // An offer is built only when reward_offers_version is 1, the content kind
                        // is task and the draft is not blank. In every other case any earlier
                        // reward_offer is removed. If content is absent, the null access lands in
                        // the catch below.
                        if (panel.overview.optInt("reward_offers_version") == 1 && "task".equals(content.optString("kind")) && !panel.offerDraft.trim().isEmpty()) {
                            String amount = panel.offerDraft;
                            // Only a positive amount of at most 1,000,000 is accepted
                            boolean valid = false;
                            // The pattern allows at most seven integer digits with no leading
                            // zero, plus up to 18 decimals. "0" and "0.5" pass it, but "0" fails
                            // the signum check. "1000000.01" passes it but fails the upper bound.
                            if (amount != null && amount.trim().matches("(?:0|[1-9][0-9]{0,6})(?:\\.[0-9]{1,18})?")) {
                                try {
                                    BigDecimal decimal = new BigDecimal(amount.trim());
                                    valid = decimal.signum() > 0 && decimal.compareTo(new BigDecimal("1000000")) <= 0;
                                } catch (NumberFormatException e) {
                                    valid = false;
                                }
                            }
                            if (!valid) {
                                panel.setStatus("Enter a positive LAC amount up to 1,000,000.");
                                // Returning here leaves content untouched and skips load.
                                return;
                            }
                            // The whole reward goes to the recipient as a single share of 10000
                            // basis points, which is 100%. The trimmed draft text is sent as the
                            // amount string.
                            content.put("reward_offer", RequestsPanel.jsonOf("asset", "LAC", "amount", panel.offerDraft.trim(), "shares",
                                    new JSONArray().put(RequestsPanel.jsonOf("user_id", Long.valueOf(message.optLong("recipient_id")),
                                            "share_bps", Integer.valueOf(10000)))));
                        } else {
                            content.remove("reward_offer");
                        }
                    } catch (Exception unused) {
                        // Any failure while preparing, such as a JSONException from put, reports
                        // this status and skips load.
                        panel.setStatus("The LAC offer could not be prepared.");
                        return;
                    }
                    // load runs with the message whether the offer was added or removed.
                    panel.load(message);
                }
                return;
            }
            case 6:
                // The old conversation is cleared and the dialog redrawn for the new item before
                // loadConversation starts.
                this.panel.conversation = null;
                this.panel.selectedItemId = this.target.optString("item_id");
                this.panel.renderRequestDialog();
                this.panel.loadConversation();
                return;
            case 7:
                // Sends the opposite of target's paused flag; a missing flag reads as false, so it
                // asks for paused = true.
                this.panel.sendAction("action", "request_preferences", "paused", !this.target.optBoolean("paused"));
                return;
            case 8:
                this.panel.load(this.target);
                return;
            case 9:
                // Codes 9 to 11 pass an empty extra-arguments array along with the item action
                // name.
                this.panel.sendItemAction(this.target, "start", new Object[0]);
                return;
            case 10:
                this.panel.sendItemAction(this.target, "decline_request", new Object[0]);
                return;
            case 11:
                this.panel.sendItemAction(this.target, "cancel", new Object[0]);
                return;
            case 12:
                this.panel.sendAction("action", "invite", "username", this.target.optString("username"));
                return;
            case 13:
                this.panel.showOrganizationDialog(this.target, true);
                return;
            default:
                // Code 14 and any other unlisted value reach here; leaving happens only through
                // this confirm call.
                this.panel.confirm("Leave organization?",
                        "Leave " + this.target.optString("name") + "? Your open organization requests will be cancelled. Your personal chats and files stay unchanged.",
                        "action", "leave");
                return;
        }
    }
}
