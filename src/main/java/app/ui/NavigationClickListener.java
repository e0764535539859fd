/*
 * Handles a tap on an invite entry: action 0 opens the registration form with the item's text, and
 * any other action stores that text as lastErrorMessage and opens sign-in with 5.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

public final class NavigationClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    /**
     * Its text is what both actions use.
     */
    public final InviteInfo item;

    public NavigationClickListener(MainActivity mainActivity, InviteInfo meta, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.item = meta;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                this.activity.showRegisterForm(this.item.text);
            }
            break;
            default:
                this.activity.lastErrorMessage = this.item.text;
                this.activity.showSignIn(5);
        }
    }

}
