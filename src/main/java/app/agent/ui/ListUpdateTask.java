/*
 * Applies an AgentMessage entry to the activity's pendingFiles. Mode 0 adds it, clears busy and
 * status, and redraws the attachments and controls; if the activity is destroyed, it only shows
 * the entry's text. Any other mode removes the entry and shows its text.
 */
package app.agent.ui;

import art.lazying.echomind.agent.AgentActivity;

public final class ListUpdateTask implements Runnable {
    public final int action;
    public final AgentActivity activity;
    public final AgentMessage entry;

    public ListUpdateTask(AgentActivity agentActivity, AgentMessage agentMessage, int i) {
        this.action = i;
        this.activity = agentActivity;
        this.entry = agentMessage;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                if (this.activity.destroyed) {
                    this.activity.showMessage(this.entry.text);
                    return;
                }
                this.activity.pendingFiles.add(this.entry);
                this.activity.setBusy(false);
                this.activity.showStatus("", false);
                this.activity.renderAttachments();
                this.activity.updateControls();
                return;
            default:
                // remove matches by equals and does nothing if the entry was never added.
                this.activity.pendingFiles.remove(this.entry);
                this.activity.showMessage(this.entry.text);
                return;
        }
    }
}
