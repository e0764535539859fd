/*
 * Puts a new thread summary at the top of the activity's chatOptions and selects it. Mode 0 also
 * needs a signed-in user id. It selects by the item's threadId, sets the title to chatType, clears
 * loading and busy, and scrolls to the end. Any other mode selects the thread named by chatType
 * and clears only loading.
 */
package app.agent.ui;

import art.lazying.echomind.agent.AgentActivity;

public final class ChatUpdateTask implements Runnable {
    public final int action;
    public final AgentActivity activity;
    public final ThreadSummary item;
    public final String chatType;

    public ChatUpdateTask(AgentActivity agentActivity, ThreadSummary threadSummary, String str, int i) {
        this.action = i;
        this.activity = agentActivity;
        this.item = threadSummary;
        this.chatType = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // Nothing changes if the activity is destroyed or no signed-in user id is present.
                if (this.activity.destroyed || this.activity.apiClient.getSignedInUserId().isEmpty()) {
                    return;
                }
                this.activity.chatOptions.add(0, this.item);
                this.activity.selectThread(this.item.threadId);
                this.activity.titleView.setText(this.chatType);
                // listDirty is set after the insert, so the changed list is flagged.
                this.activity.listDirty = true;
                this.activity.setLoading(false);
                this.activity.setBusy(false);
                this.activity.scrollToBottom();
                return;
            default:
                if (this.activity.destroyed) {
                    return;
                }
                this.activity.chatOptions.add(0, this.item);
                this.activity.selectThread(this.chatType);
                this.activity.listDirty = true;
                this.activity.setLoading(false);
                return;
        }
    }
}
