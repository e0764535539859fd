/*
 * Stores text the user entered into one of three RequestsPanel draft fields, chosen by target.
 */
package app.agent.ui;

public final class TextResultSink implements StringCallback {
    public final int target;
    public final RequestsPanel panel;

    public TextResultSink(RequestsPanel requestsPanel, int i) {
        this.target = i;
        this.panel = requestsPanel;
    }

    @Override
    public final void accept(String value) {
        switch (this.target) {
            case 0:
                this.panel.organizationName = value;
                // A new organization name also gets a fresh requestId, which UiAction code 0 sends
                // as request_id.
                this.panel.sessionId = RequestsPanel.requestId();
                return;
            case 1:
                this.panel.inviteUsername = value;
                return;
            default:
                this.panel.offerDraft = value;
                return;
        }
    }
}
