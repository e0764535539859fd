/*
 * Builds the user-facing text from the username and the server's answer through
 * MainActivity.friendRequestMessage. It then clears the email field, shows the text in the friends
 * status line and as a short toast, and reloads the friend lists.
 */
package app.ui;

import android.widget.Toast;

import art.lazying.echomind.MainActivity;

/** Shows the outcome of a friend request sent from the friends tab and reloads the lists. */
public final class MainResultTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String username;
    public final String result;

    public MainResultTask(int kind, MainActivity activity, String username, String result) {
        this.kind = kind;
        this.activity = activity;
        this.username = username;
        this.result = result;
    }

    @Override
    public final void run() {
        String message = MainActivity.friendRequestMessage(username, result);
        // Either view may be null, so each is checked before use; the toast and the reload happen
        // in every case.
        if (activity.emailInput != null) {
            activity.emailInput.setText("");
        }
        if (activity.friendsStatusView != null) {
            activity.friendsStatusView.setText(message);
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        activity.loadFriends(true);
    }
}
