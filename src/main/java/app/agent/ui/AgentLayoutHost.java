/*
 * Implements LayoutHost by making the given layout the only child of the activity's panel
 * container, so repeated attach calls replace panels rather than stack them.
 */
package app.agent.ui;

import android.widget.LinearLayout;

import art.lazying.echomind.agent.AgentActivity;

public final class AgentLayoutHost implements LayoutHost {
    public final AgentActivity activity;

    public AgentLayoutHost(AgentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void attach(LinearLayout layout) {
        activity.panelContainer.removeAllViews();
        activity.panelContainer.addView(layout);
    }
}
