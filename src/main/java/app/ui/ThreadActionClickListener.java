/*
 * Click listener that re-syncs a user's profile in MainActivity. Mode 0 first clears the profile
 * API's social cache, and any other mode skips that step.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

public final class ThreadActionClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final UserIdentity thread;

    public ThreadActionClickListener(MainActivity mainActivity, UserIdentity userIdentity, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.thread = userIdentity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        UserIdentity userIdentity = this.thread;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                // The cache is cleared before syncProfile, so the sync starts only after it has
                // been emptied.
                mainActivity.profileApi.clearSocialCache();
                mainActivity.syncProfile(userIdentity);
                return;
            default:
                mainActivity.syncProfile(userIdentity);
                return;
        }
    }
}
