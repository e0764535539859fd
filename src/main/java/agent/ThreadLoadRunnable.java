/*
 * Applies a thread's new title in two stages. First it replaces that thread's entry in the
 * activity's chat list and redraws the list. Then, only while the session settings dialog is still
 * open, it fills the dialog's field, re-enables its button and shows a success status.
 */
package agent;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.agent.ui.ThreadSummary;

import art.lazying.echomind.agent.AgentActivity;

/**
 * Shows a thread's new title from the session settings dialog: kind 0 after the AI named it, 1
 * after a rename. The thread list takes the new summary even when the dialog has closed.
 */
public final class ThreadLoadRunnable implements Runnable {
    public final AgentActivity activity;
    public final AlertDialog dialog;
    public final ThreadSummary summary;
    public final EditText field;
    public final Button button;
    public final String threadId;
    public final TextView statusView;
    public final int kind;

    public ThreadLoadRunnable(AgentActivity activity, AlertDialog dialog, ThreadSummary summary, EditText field, Button button, String threadId, TextView statusView, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.summary = summary;
        this.field = field;
        this.button = button;
        this.threadId = threadId;
        this.statusView = statusView;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A destroyed activity is left alone entirely, list included.
        if (activity.destroyed) return;
        // Every entry whose threadId matches is replaced, not just the first. set keeps each
        // position, so the list order does not change. With no match the list stays as it was, and
        // renderItems still redraws.
        for (int index = 0; index < activity.chatOptions.size(); index++) {
            if (activity.chatOptions.get(index).threadId.equals(threadId)) activity.chatOptions.set(index, summary);
        }
        // The redraw comes before the dialog check, so the list shows the new title even after the
        // dialog was closed.
        activity.renderItems();
        if (!dialog.isShowing()) return;
        // The field is overwritten with summary.title, whatever text it held before.
        field.setText(summary.title);
        button.setEnabled(true);
        // Label 20 is used for kind 0 and 16 for other kinds. The normal status colour replaces
        // the danger colour ThreadErrorRunnable sets if this same view had shown an error.
        statusView.setText(activity.strings.getLabel(kind == 0 ? 20 : 16));
        statusView.setTextColor(AgentActivity.STATUS_TEXT_COLOR);
    }
}
