/*
 * Reports game sync results on a GameActivity. Kind 0 marks a share to Posts as done, and any
 * other kind toasts how many queued results were synced; value is the post number or the count.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.GameActivity;

public final class GameSyncRunnable implements Runnable {
    public final int kind;
    public final GameActivity activity;
    public final int value;

    public GameSyncRunnable(GameActivity activity, int value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        int v = value;
        GameActivity g = activity;

        switch (kind) {
            case 0:
                g.loadingBar.setVisibility(View.GONE);
                g.shareToPostsButton.setText("Shared to Posts");
                // A positive v puts the post number into the status; zero or less shows the plain
                // message.
                g.setStatus(v > 0 ? androidx.activity.SharedHelpers.wrapNumber(v, "Shared as post #", ".") : "Shared to Posts.", false);
                break;

            default:
                g.getClass();
                Toast.makeText(g, v == 1 ? "A queued game result was synced."
                        : (v + " queued game results were synced."), 0).show();
                break;
        }
    }
}
