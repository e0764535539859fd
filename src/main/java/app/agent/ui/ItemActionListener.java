/*
 * Click handler that passes an item id and a RunSnapshot to the activity's handleRunAction. Its
 * flag is true for action 0 and false for any other action.
 */
package app.agent.ui;

import android.view.View;

import art.lazying.echomind.agent.AgentActivity;

public final class ItemActionListener implements View.OnClickListener {
    public final String itemId;
    public final AgentActivity activity;
    public final int action;
    public final RunSnapshot person;

    public ItemActionListener(AgentActivity agentActivity, String itemId, RunSnapshot run, int action) {
        this.action = action;
        this.activity = agentActivity;
        this.itemId = itemId;
        this.person = run;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        RunSnapshot run = this.person;
        String itemId = this.itemId;
        AgentActivity agentActivity = this.activity;
        // The snapshot and id are the ones captured when the listener was built, not read again at
        // click time.
        switch (action) {
            case 0: {
                int ignored = AgentActivity.primaryColor;
                agentActivity.handleRunAction(itemId, run, true);
                return;
            }
            default: {
                int ignored = AgentActivity.primaryColor;
                agentActivity.handleRunAction(itemId, run, false);
                return;
            }
        }
    }

}
