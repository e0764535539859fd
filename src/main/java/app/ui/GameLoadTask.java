/*
 * Runnable that performs one GameActivity step chosen by mode, keeping repository calls apart from
 * UI updates. Modes 0, 2, 3 and 5 call the game repository and post their results or errors back
 * through runOnUiThread. Modes 1, 4 and the default update views or round state directly. Mode 0
 * posts a mode 1 task as its failure path.
 */
package app.ui;

import android.view.ViewGroup;

import art.lazying.echomind.GameActivity;

import java.util.ArrayList;
import java.util.List;

public final class GameLoadTask implements Runnable {
    public final int mode;
    public final GameActivity activity;

    public GameLoadTask(GameActivity gameActivity, int i) {
        this.mode = i;
        this.activity = gameActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        int i2 = 0;
        GameActivity gameActivity = this.activity;
        switch (i) {
            case 0:
                try {
                    // Loads recent history for the current DM and game mode. On success the list
                    // goes to LocationParcel with tag 2, and any exception posts the mode 1
                    // fallback instead.
                    List history = gameActivity.gameRepository.loadRecentGameHistory(gameActivity.history.dmId, gameActivity.gameMode);
                    gameActivity.runOnUiThread(new LocationParcel(gameActivity, 2, history));
                    return;
                } catch (Exception e) {
                    gameActivity.runOnUiThread(new GameLoadTask(gameActivity, 1));
                    return;
                }
            case 1:
                ViewGroup viewGroup = gameActivity.historyList;
                // historyList may be null, and in that case the fallback does nothing.
                if (viewGroup != null) {
                    viewGroup.removeAllViews();
                    gameActivity.historyList.addView(gameActivity.createText("History unavailable · cached setup remains usable.", 13, GameActivity.colorMuted, false));
                    return;
                }
                return;
            case 2:
                EchoMindRepository echoMindRepository = gameActivity.gameRepository;
                // Each queued result is synced on its own, and a failure is swallowed so the rest
                // still run. i2 counts only successes, so 5 entries with 2 failures give i2 = 3.
                ArrayList outbox = echoMindRepository.loadResultOutbox();
                int size = outbox.size();
                int index = 0;
                while (index < size) {
                    Object item = outbox.get(index);
                    index++;
                    RoundResult roundResult = (RoundResult) item;
                    try {
                        echoMindRepository.syncResult(roundResult);
                        i2++;
                    } catch (Exception e2) {
                    }
                }
                // Nothing is posted if no result synced or the activity is already destroyed.
                if (i2 > 0 && !gameActivity.destroyed) {
                    gameActivity.runOnUiThread(new GameSyncRunnable(gameActivity, i2, 1));
                    return;
                }
                return;
            case 3:
                try {
                    // Syncs the single pending result. Success goes to LocationParcel with tag 4,
                    // and an exception goes to GameErrorTask with tag 1.
                    CountAndFlag outcome = gameActivity.gameRepository.syncResult(gameActivity.pendingResult);
                    gameActivity.runOnUiThread(new LocationParcel(gameActivity, 4, outcome));
                    return;
                } catch (Exception e3) {
                    gameActivity.runOnUiThread(new GameErrorTask(gameActivity, e3, 1));
                    return;
                }
            case 4:
                // Mode 4 and the default both advance roundIndex before drawing the next screen:
                // the chip builder for mode 4 and word choice otherwise.
                gameActivity.roundIndex++;
                gameActivity.showChipBuilder();
                return;
            case 5:
                try {
                    // Loads the room for roomId. Success goes to LocationParcel with tag 6, and
                    // errors go to GameErrorTask with tag 3.
                    GameConfig loadGameRoom = gameActivity.gameRepository.loadGameRoom(gameActivity.roomId);
                    gameActivity.runOnUiThread(new LocationParcel(gameActivity, 6, loadGameRoom));
                    return;
                } catch (Exception e4) {
                    gameActivity.runOnUiThread(new GameErrorTask(gameActivity, e4, 3));
                    return;
                }
            default:
                gameActivity.roundIndex++;
                gameActivity.showWordChoice();
                return;
        }
    }
}
