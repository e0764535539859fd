/*
 * Reacts to the confirm button of a block dialog by locking the dialog, showing a localized
 * progress message and handing the block to a BackgroundTask on the activity's background
 * executor. The button, the dialog and the status view are passed to the task, so it can report
 * the outcome in this same dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class BlockClickListener
        implements View.OnClickListener {
    public final MainActivity activity;

    public final Button button;

    public final AlertDialog dialog;

    public final TextView statusView;

    public final int targetId;

    public final String reason;

    public BlockClickListener(int targetId, AlertDialog dialog, Button button, TextView statusView, MainActivity activity, String reason) {
        this.activity = activity;
        this.button = button;
        this.dialog = dialog;
        this.statusView = statusView;
        this.targetId = targetId;
        this.reason = reason;
    }

    @Override
    public void onClick(View ignored) {
        MainActivity activity = this.activity;
        Button button = this.button;
        AlertDialog dialog = this.dialog;
        TextView statusView = this.statusView;
        int targetProfileId = this.targetId;
        final String contextNote = this.reason;

        // Both buttons are disabled before the task is queued, so a second tap cannot start a
        // duplicate block while the first is running.
        button.setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        statusView.setText(activity.localize("Blocking...", "正在屏蔽...", "ブロック中..."));
        activity.backgroundExecutor.execute(new BackgroundTask(targetProfileId, dialog, button, statusView, activity, contextNote));
    }
}
