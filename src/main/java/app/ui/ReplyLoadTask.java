/*
 * A background Runnable that fetches the replies to one comment and posts the outcome to the UI
 * thread. On success it posts DispatchTask2 mode 5 with the replies; on any exception it posts
 * RetryRunnable. requestId and the callback are passed to both UI tasks.
 */
package app.ui;

import android.util.Log;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class ReplyLoadTask implements Runnable {
    public final InputPanelState callback;
    public final int commentId;
    public final MainActivity activity;
    public final int requestId;

    public ReplyLoadTask(MainActivity mainActivity, int commentId, int requestId, InputPanelState callback) {
        this.activity = mainActivity;
        this.commentId = commentId;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            ArrayList replies = this.activity.postRepository.fetchReplies(this.commentId);
            activity.runOnUiThread(new DispatchTask2(activity, requestId, callback, replies, 5));
        } catch (Exception failure) {
            // The failure is logged with the comment id before the retry task is posted.
            Log.w("EchoMindNative", "Reply load failed for comment=" + this.commentId, failure);
            activity.runOnUiThread(new RetryRunnable(this.requestId, this.activity, this.callback));
        }
    }
}
