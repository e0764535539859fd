/*
 * Handles the submit button of two dialogs for the current conversation. Action 0 normalizes the
 * entered title and starts a UiTask, and any other action starts an ActionTask. Both first disable
 * the button and show a pending status, then run the task on the activity's executor, passing it
 * the conversation id, dialog and views.
 */
package app.agent.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import art.lazying.echomind.agent.AgentActivity;

import androidx.activity.result.d_2;

import app.ui.UiTask;
import app.ui.ActionTask;

public final class SubmitClickListener implements View.OnClickListener {
    public final TextView statusView;
    public final Button button;
    public final AlertDialog dialog;
    public final EditText input;
    public final AgentActivity activity;
    public final int action;

    /**
     * The two constructors differ only in parameter order: this one sets action 0 and the other
     * sets action 1.
     */
    public SubmitClickListener(AgentActivity agentActivity, EditText editText, TextView textView, Button button, AlertDialog alertDialog) {
        this.action = 0;
        this.activity = agentActivity;
        this.input = editText;
        this.statusView = textView;
        this.button = button;
        this.dialog = alertDialog;
    }

    public SubmitClickListener(AgentActivity agentActivity, Button button, TextView textView, AlertDialog alertDialog, EditText editText) {
        this.action = 1;
        this.activity = agentActivity;
        this.button = button;
        this.statusView = textView;
        this.dialog = alertDialog;
        this.input = editText;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        AgentActivity activity = this.activity;
        AlertDialog dialog = this.dialog;


        switch (i) {
            default: {
                String conversationId = activity.conversationId;
                // Without a conversation the click does nothing and the button stays enabled.
                if (conversationId.isEmpty()) {
                    return;
                }
                Button button = this.button;
                // Disabled so a second tap cannot start another request while this one is pending.
                button.setEnabled(false);
                String status = activity.strings.getLabel(19);
                TextView textView = this.statusView;
                textView.setText(status);
                textView.setTextColor(AgentActivity.pendingColor);
                activity.executor.execute(new ActionTask(activity, conversationId, dialog, this.input, button, textView, 15));
                return;
            }
            case 0: {
                EditText editText = this.input;
                TextView textView = this.statusView;
                String title;
                try {
                    // If normalizeTitle throws, the status view shows text built by describeError
                    // from the exception and a fallback label, in the danger color, and nothing is
                    // sent.
                    title = d_2.normalizeTitle(editText.getText().toString());
                }
                catch (Exception exception) {
                    textView.setText(activity.describeError(exception, activity.strings.getLabel(17)));
                    textView.setTextColor(AgentActivity.dangerColor);
                    return;
                }
                // The title is checked before the conversation, so a rejected title is reported
                // even when no conversation is open.
                String conversationId = activity.conversationId;
                if (conversationId.isEmpty()) {
                    return;
                }
                Button button = this.button;
                button.setEnabled(false);
                textView.setText(activity.strings.getLabel(15));
                textView.setTextColor(AgentActivity.pendingColor);
                activity.executor.execute(new UiTask(activity, conversationId, title, dialog, editText, button, textView));
                return;
            }
        }
    }
}
