/*
 * Click handler that calls toggleAttachment on the activity for one attachment entry. It passes
 * true for action 0 and false for any other action.
 */
package app.agent.ui;

import android.view.View;

import art.lazying.echomind.agent.AgentActivity;

public final class ThreadToggleListener implements View.OnClickListener {
    public final AttachmentEntry item;
    public final AgentActivity activity;
    public final int action;

    public ThreadToggleListener(AgentActivity agentActivity, AttachmentEntry item, int action) {
        this.action = action;
        this.activity = agentActivity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        int i = action;
        AttachmentEntry item = this.item;
        AgentActivity activity = this.activity;
        // The entry is the one bound when the listener was built, so each entry needs its own
        // listener.
        switch (i) {
            case 0: {
                int ignored = AgentActivity.primaryColor;
                activity.toggleAttachment(item, true);
                return;
            }
            default: {
                int ignored = AgentActivity.primaryColor;
                activity.toggleAttachment(item, false);
                return;
            }
        }
    }
}
