/*
 * Opens the profile dialog for a group member when their entry is clicked, using the member's id
 * and username.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

public final class FollowClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final MemberProfile member;

    public FollowClickListener(MainActivity mainActivity, MemberProfile memberProfile, int i) {
        this.action = i;
        this.activity = mainActivity;
        this.member = memberProfile;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Every action value leads to the same call with false as the last argument, so the action
        // code does not change what happens.
        switch (this.action) {
            case 0:
                MainActivity mainActivity = this.activity;
                MemberProfile memberProfile = this.member;
                int i = MainActivity.INK_COLOR;
                mainActivity.getClass();
                mainActivity.showProfileDialog(memberProfile.userId, memberProfile.username, false);
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                MemberProfile memberProfile2 = this.member;
                mainActivity2.getClass();
                mainActivity2.showProfileDialog(memberProfile2.userId, memberProfile2.username, false);
                return;
        }
    }
}
