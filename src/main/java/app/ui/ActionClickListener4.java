/*
 * Routes a click on a friend-request row to one MainActivity action, chosen by the integer code
 * fixed at construction.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

public final class ActionClickListener4 implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final FriendRequest item;

    public ActionClickListener4(MainActivity activity1, FriendRequest item1, int action1) {
        action = action1;
        activity = activity1;
        item = item1;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // Code 0 only opens the profile dialog for the request's username and leaves the
                // request unchanged.
                activity.showProfileDialog(0, item.username, false);
                break;
            case 1:
                activity.sendRequestAction("accept", item);
                break;
            case 2:
                activity.sendRequestAction("reject", item);
                break;
            // Any code other than 0, 1 or 2, negatives included, cancels the request, so a new
            // code falls through to cancel unless it gets its own case.
            default:
                activity.sendRequestAction("cancel", item);
                break;
        }
    }
}
