/*
 * Click handler for a chat view that, by its action code, either appends the result's data to the
 * activity's input or opens the result.
 */
package app.agent.ui;

import android.view.View;

import art.lazying.echomind.agent.AgentActivity;

import androidx.activity.result.d_2;

public final class ChatClickListener implements View.OnClickListener {
    public final d_2 result;
    public final int action;
    public final AgentActivity activity;

    public ChatClickListener(AgentActivity agentActivity, d_2 result, int action) {
        this.action = action;
        this.activity = agentActivity;
        this.result = result;
    }

    @Override
    public final void onClick(View view) {
        int i = action;
        d_2 result = this.result;
        AgentActivity activity = this.activity;

        // Action 0 appends with a trailing new line, so repeated taps put entries on separate
        // lines. Every other code opens the result.
        switch (i) {
            case 0: {
                int ignored = AgentActivity.primaryColor;
                activity.appendToInput((String)result.data + "\n");
                return;
            }
            default: {
                int ignored = AgentActivity.primaryColor;
                activity.openResult(result);
                return;
            }
        }
    }
}
