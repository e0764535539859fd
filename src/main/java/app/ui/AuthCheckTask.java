/*
 * Runs a sign-in follow-up, but only while the account repository still treats the captured
 * session as the current attempt, so results from a superseded attempt are dropped. Kind 0 only
 * applies the network state from the callback. Any other kind also clears the activity's
 * conversationPending flag before applying that state, then shows a "Signed in" toast.
 */
package app.ui;

import android.widget.Toast;

import art.lazying.echomind.MainActivity;

// Applies a sign-in state once the auth client accepts the session; the second variant also clears the pending flag and shows a toast.
public final class AuthCheckTask implements Runnable {

    public final int kind;

    public final MainActivity activity;

    public final StampedText session;

    public final SignInState callback;

    public AuthCheckTask(MainActivity activity, StampedText session, SignInState callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (activity.accountRepository.isCurrentAttempt(session)) {
                    activity.applyNetworkState(callback);
                }
                return;
            default:
                if (activity.accountRepository.isCurrentAttempt(session)) {
                    activity.conversationPending = false;
                    activity.applyNetworkState(callback);
                    Toast.makeText(activity, "Signed in", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }
}
