/*
 * A Runnable that reports an exception on GameActivity, with the text taken from
 * GameActivity.errorMessage. Mode 0 and any mode other than 1 or 2 clear the busy state and show
 * the message. Mode 1 turns the retry button into a result-sync retry. Mode 2 re-enables sharing
 * to posts.
 */
package app.ui;

import android.view.View;
import art.lazying.echomind.GameActivity;

public final class GameErrorTask implements Runnable {
    public final int mode;
    public final GameActivity activity;
    public final Exception error;

    public GameErrorTask(GameActivity gameActivity, Exception exc, int i) {
        this.mode = i;
        this.activity = gameActivity;
        this.error = exc;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                String errorMessage = GameActivity.errorMessage(this.error);
                GameActivity gameActivity = this.activity;
                gameActivity.setBusy(errorMessage, false);
                return;

            case 1:
                GameActivity gameActivity2 = this.activity;
                // Clears busy and hides the bar, then turns the retry button into
                // a result-sync retry through ButtonAction mode 4.
                gameActivity2.busy = false;
                gameActivity2.loadingBar.setVisibility(View.GONE);
                this.activity.retryButton.setText("Retry result sync");
                this.activity.retryButton.setEnabled(true);
                this.activity.retryButton.setOnClickListener(new ButtonAction(this.activity, 4));
                this.activity.setStatus("Result is safe in the local outbox. " + GameActivity.errorMessage(this.error), true);
                return;

            // Hides the loading bar and re-enables the share button so the user can try again,
            // then shows the error as the status.
            case 2:
                GameActivity gameActivity3 = this.activity;
                gameActivity3.loadingBar.setVisibility(View.GONE);
                this.activity.shareToPostsButton.setEnabled(true);
                this.activity.setStatus(GameActivity.errorMessage(this.error), true);
                return;

            // Any mode other than 1 and 2 behaves like mode 0.
            default:
                String errorMessage2 = GameActivity.errorMessage(this.error);
                GameActivity gameActivity4 = this.activity;
                gameActivity4.setBusy(errorMessage2, false);
                return;
        }
    }
}
