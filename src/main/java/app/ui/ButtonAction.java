package app.ui;

import android.view.View;

import art.lazying.echomind.GameActivity;

/**
 * GameActivity buttons: 0 starts a round set (a cached deck may be reused), 1 starts one with a
 * fresh deck, 2 goes back to the setup, 4 retries the result sync.
 */
public final class ButtonAction implements View.OnClickListener {
    public final GameActivity activity;
    public final int kind;

    public ButtonAction(GameActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        GameActivity a = activity;
        switch (kind) {
            case 2:
                a.showHome();
                return;
            case 4:
                a.busy = true;
                a.loadingBar.setVisibility(View.VISIBLE);
                a.retryButton.setEnabled(false);
                a.setStatus("Syncing result...", false);
                a.worker.execute(new GameLoadTask(a, 3));
                return;
            default:
                a.startGame(kind == 1);
        }
    }
}
