/*
 * Runs follow-up jobs for the main screen, with the mode choosing the job. Mode 0 queues a
 * link-preview fetch as mode 4 on the background executor. Mode 4 fetches the preview and posts
 * either the result or a mode-5 failure handler back to the main handler. Modes 1, 2, 3 and 5 run
 * with the current activity state and first check that their number and text still match it, such
 * as the scope key, epoch and channel, active group, or page size and input URL. When these no
 * longer match, the job does nothing.
 */
package app.ui;

import android.os.Handler;
import android.util.Log;
import android.widget.EditText;

import art.lazying.echomind.MainActivity;

import java.util.concurrent.RejectedExecutionException;

public final class MainTaskRunnable implements Runnable {

    public final int mode;

    public final MainActivity activity;

    /**
     * number and text mean different things per mode: a sync count and scope key in mode 1, an
     * epoch and channel in mode 2, a message number and group id in mode 3, and a value checked
     * against pageSize plus the link text in modes 0, 4 and 5.
     */
    public final int number;

    public final String text;

    public MainTaskRunnable(MainActivity mainActivity, int number, String text, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.number = number;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                String text = this.text;
                int number = this.number;
                // linkPreviewLookup is cleared before the preview fetch is queued as mode 4. If the
                // executor rejects the task, the fetch is dropped.
                mainActivity.linkPreviewLookup = null;
                try {
                    // The String-first constructor stores the same fields, so the text and number
                    // reach the mode-4 task unchanged.
                    mainActivity.backgroundExecutor.execute(new MainTaskRunnable(mainActivity, text, number, 4));
                    return;
                } catch (RejectedExecutionException e) {
                    // The executor no longer accepts tasks; skip silently.
                    return;
                }
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                String text = this.text;
                int number = this.number;
                mainActivity.isCancelled = false;
                // The notice appears only if the scope key still matches the stored one;
                // reloadGroupMedia runs whatever the count.
                if (text.equals(mainActivity.settingsStore.scopeKey())) {
                    mainActivity.reloadGroupMedia();
                    if (number > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(number);
                        sb.append(" queued message");
                        // Chooses singular or plural: 1 gives "1 queued message synced." and 3
                        // gives "3 queued messages synced." A count of 0 or less shows nothing.
                        sb.append(number == 1 ? "" : "s");
                        sb.append(" synced.");
                        mainActivity.showNotice(sb.toString());
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                int number = this.number;
                String text = this.text;
                // When both epoch and channel match, busy is cleared and a status may be shown.
                // When only the epoch matches, just busy is cleared. A failure from an earlier
                // epoch leaves the busy state of the newer refresh alone.
                if (number == mainActivity.epoch && text.equals(mainActivity.currentChannel)) {
                    mainActivity.busy = false;
                    mainActivity.updateRefreshState();
                    if (mainActivity.screenMode == 1) {
                        // The hint depends on whether any posts are loaded: with postsById empty
                        // it suggests checking the backend, otherwise it says cached posts remain
                        // available.
                        mainActivity.showStatus2("Could not refresh " + mainActivity.tabTitle(text) + ". " + (mainActivity.postsById.isEmpty() ? "Check the backend connection, then retry." : "Cached posts remain available; retry when online."));
                        return;
                    }
                    return;
                } else if (number == mainActivity.epoch) {
                    mainActivity.busy = false;
                    mainActivity.updateRefreshState();
                    return;
                } else {
                    return;
                }
            }
            case 3: {
                MainActivity mainActivity = this.activity;
                String text = this.text;
                int number = this.number;
                GroupSummary groupSummary = mainActivity.activeGroup;
                // The message is marked failed only while its group is still the active one.
                if (groupSummary != null && text.equals(groupSummary.id)) {
                    mainActivity.markMessageFailed(number, text);
                    return;
                }
                return;
            }
            case 4: {
                MainActivity mainActivity = this.activity;
                String text = this.text;
                int number = this.number;
                Handler handler = mainActivity.mainHandler;
                try {
                    // fetchLinkPreview runs on this worker thread. Its result is posted to the
                    // main handler as a mode-4 DispatchTask2 that carries the same number and
                    // text.
                    handler.post(new DispatchTask2(mainActivity, number, text, mainActivity.postRepository.fetchLinkPreview(text), 4));
                    return;
                } catch (Exception e) {
                    Log.d("EchoMindNative", "Post link preview unavailable for ".concat(text), e);
                    // On any failure, the mode-5 task is posted to the main thread in place of a
                    // result.
                    handler.post(new MainTaskRunnable(mainActivity, number, text, 5));
                    return;
                }
            }
            default: {
                MainActivity mainActivity = this.activity;
                int number = this.number;
                String text = this.text;
                // The active thread is cleared only if number still equals pageSize and the
                // preview URL is still the first URL in the message input. A null input is read as
                // "".
                if (number == mainActivity.pageSize) {
                    EditText editText = mainActivity.messageInput;
                    if (text.equals(Hashing.firstUrl(editText == null ? "" : editText.getText()))) {
                        mainActivity.clearActiveThread();
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    public MainTaskRunnable(MainActivity mainActivity, String text, int number, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.text = text;
        this.number = number;
    }

    public MainTaskRunnable(MainActivity mainActivity, String text, int number, int unusedCount, boolean unusedFlag, int unusedMode) {
        this.mode = 1;
        this.activity = mainActivity;
        this.text = text;
        this.number = number;
    }
}
