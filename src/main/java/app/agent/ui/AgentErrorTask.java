package app.agent.ui;

import art.lazying.echomind.agent.AgentActivity;

/**
 * Ends a failed background step on the UI thread: the screen is freed and the error shown. kind
 * tells which step failed (2 preparing a send, 6 a reload).
 */
public final class AgentErrorTask implements Runnable {
    public final AgentActivity activity;
    public final Exception error;
    public final int kind;

    public AgentErrorTask(AgentActivity activity, Exception error, int kind) {
        this.activity = activity;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (activity.destroyed) return;
        activity.setBusy(false);
        activity.showMessage(activity.describeError(error, activity.strings.getLabel(kind == 6 ? 94 : 96)));
    }
}
