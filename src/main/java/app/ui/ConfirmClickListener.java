package app.ui;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.agent.ui.Attachment;

import art.lazying.echomind.agent.AgentActivity;

/**
 * Confirms removing the stored file of a sent Agent attachment (kind 1): the row is locked and
 * ActionTask 14 deletes the content off the UI thread.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final AgentActivity activity;
    public final Attachment attachment;
    public final LinearLayout row;
    public final TextView actionView;
    public final TextView statusView;
    public final int kind;

    public ConfirmClickListener(AgentActivity activity, Attachment attachment, LinearLayout row, TextView actionView, TextView statusView, int kind) {
        this.activity = activity;
        this.attachment = attachment;
        this.row = row;
        this.actionView = actionView;
        this.statusView = statusView;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AgentActivity activity = this.activity;
        // Marked as loading first, so the row and a second confirm ignore taps until UiTask 10.
        if (activity.conversationId.isEmpty() || !activity.loadingAttachments.add(attachment.id)) return;
        row.setEnabled(false);
        actionView.setEnabled(false);
        statusView.setText(activity.strings.getLabel(56));
        activity.executor.execute(new ActionTask(activity, activity.conversationId, attachment, row, actionView, statusView, 14));
    }
}
