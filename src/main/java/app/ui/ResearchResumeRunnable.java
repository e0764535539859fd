/*
 * Returns the research screen to an idle state while telling the user how to resume. Mode 0
 * reports that research is still running, and any other mode reports that it is saved. Both
 * re-enable the given button and hide progress.
 */
package app.ui;

import android.widget.Button;

import art.lazying.echomind.OnlyIdeasActivity;

public final class ResearchResumeRunnable implements Runnable {
    public final int mode;
    public final OnlyIdeasActivity activity;
    public final Button button;

    public ResearchResumeRunnable(OnlyIdeasActivity activity, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void run() {
        OnlyIdeasActivity activity = this.activity;
        Button button = this.button;
        // Only the status message differs between the two branches.
        switch (this.mode) {
            case 0:
                OnlyIdeasActivity.setStatus(activity.searchStatusView, "Research is still running. Reopen OnlyIdeas to resume.", false);
                button.setEnabled(true);
                activity.setProgressVisible(false);
                break;
            default:
                OnlyIdeasActivity.setStatus(activity.searchStatusView, "Research is saved. Reconnect or reopen OnlyIdeas to resume.", false);
                button.setEnabled(true);
                activity.setProgressVisible(false);
                break;
        }
    }
}
