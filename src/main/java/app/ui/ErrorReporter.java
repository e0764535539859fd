/*
 * Shows a background failure on the UI thread, as a Runnable that the caller posts there. The kind
 * code picks the message and the controls to restore: 0 for upload, 1 for starting conversion, 2
 * for loading a history entry, and any other value for a status check.
 */
package app.ui;

import android.widget.Toast;

import art.lazying.echomind.OnlyIdeasActivity;

/**
 * Reports a failed background step on the UI thread; {@code kind} selects which step failed.
 */
public final class ErrorReporter implements Runnable {
    public final int kind;
    public final OnlyIdeasActivity activity;
    public final Exception error;

    public ErrorReporter(OnlyIdeasActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Each message comes from errorMessage with a step-specific default text, and the
                // button is re-enabled so the step can be retried.
                OnlyIdeasActivity.setStatus(activity.uploadStatusView, OnlyIdeasActivity.errorMessage(error, "PDF upload failed."), true);
                activity.uploadButton.setEnabled(true);
                activity.setProgressVisible(false);
                break;
            }
            case 1: {
                OnlyIdeasActivity.setStatus(activity.convertStatusView, OnlyIdeasActivity.errorMessage(error, "Mathpix conversion failed to start."), true);
                activity.convertButton.setEnabled(true);
                activity.setProgressVisible(false);
                break;
            }
            case 2: {
                // History failures use a toast instead of a status view and re-enable no button,
                // but the progress indicator is still hidden.
                Toast.makeText(activity, OnlyIdeasActivity.errorMessage(error, "History entry could not be loaded."), Toast.LENGTH_LONG).show();
                activity.setProgressVisible(false);
                break;
            }
            default: {
                OnlyIdeasActivity.setStatus(activity.convertStatusView, OnlyIdeasActivity.errorMessage(error, "Mathpix status failed."), true);
                activity.convertButton.setEnabled(true);
                activity.setProgressVisible(false);
                break;
            }
        }
    }
}
