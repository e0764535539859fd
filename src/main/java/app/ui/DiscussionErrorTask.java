/*
 * Reports a failed discussion operation on the activity's screen, and does nothing once the
 * activity is marked destroyed. Mode 0 shows the language-save error. Any other mode ends syncing,
 * refreshes the controls, re-enables input and shows the sync error.
 */
package app.ui;

import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;

public final class DiscussionErrorTask implements Runnable {
    public final OnlyIdeasDiscussionActivity activity;
    public final Exception error;
    public final int mode;

    public DiscussionErrorTask(OnlyIdeasDiscussionActivity activity, Exception error, int mode) {
        this.activity = activity;
        this.error = error;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (!activity.destroyed) {
                    activity.setStatus(OnlyIdeasActivity.errorMessage(error, "Preferred language could not be saved."), true);
                }
                break;
            default:
                if (!activity.destroyed) {
                    // syncing is cleared before updateControls so the controls are refreshed for
                    // the idle state.
                    activity.syncing = false;
                    activity.updateControls();
                    activity.setInputEnabled(true);
                    activity.setStatus(OnlyIdeasActivity.errorMessage(error, "Discussion sync failed.")
                            + (activity.brief == null ? "" : " Cached messages remain visible."), true);
                }
                break;
        }
    }
}
