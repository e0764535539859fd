/*
 * Shows a failed thread naming or rename in the session settings dialog that started it. It
 * re-enables the dialog's button and writes the described error, in the danger colour, into the
 * status view.
 */
package agent;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.agent.AgentActivity;

/**
 * Reports a failed AI name (kind 0) or rename (kind 1) in the session settings dialog and frees
 * its button again.
 */
public final class ThreadErrorRunnable implements Runnable {
    public final AgentActivity activity;
    public final AlertDialog dialog;
    public final Button button;
    public final String threadId;
    public final TextView statusView;
    public final Exception error;
    public final int kind;

    public ThreadErrorRunnable(AgentActivity activity, AlertDialog dialog, Button button, String threadId, TextView statusView, Exception error, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.button = button;
        this.threadId = threadId;
        this.statusView = statusView;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Nothing is touched once the activity is destroyed or the dialog has closed, because the
        // button and status view then belong to a window that is gone.
        if (activity.destroyed || !dialog.isShowing()) return;
        button.setEnabled(true);
        // The label handed to describeError is 21 for kind 0 and 17 for every other kind, so any
        // kind other than 0 is treated as a rename.
        statusView.setText(activity.describeError(error, activity.strings.getLabel(kind == 0 ? 21 : 17)));
        statusView.setTextColor(AgentActivity.dangerColor);
    }
}
