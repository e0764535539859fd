/*
 * Deletes a post in two phases that share the activity, post and dialog. Mode 0 calls the
 * repository on whatever thread runs the task, then posts a mode-1 copy of itself to the UI
 * thread. Mode 1 updates local state and the screen.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class PostActionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Post post;
    public final AlertDialog dialog;

    public PostActionTask(MainActivity activity, Post post, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.post = post;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // Removes the post from both local collections before re-rendering, so the timeline no
        // longer shows it.
        if (this.mode != 0) {
            this.activity.postsById.remove(Integer.valueOf(this.post.postId));
            this.activity.expandedPostIds.remove(this.post.postId);
            this.activity.renderTimeline(true);
            TextView titleText = this.activity.titleText;
            if (titleText != null) {
                titleText.setText("Post #" + this.post.postId + " deleted.");
            }
            // The dialog may be null or already closed, and both cases are skipped.
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            Toast.makeText(this.activity, "Post deleted.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            this.activity.postRepository.deletePost(this.post.postId);
            // UI changes happen only after deletePost returns without throwing. Doing them here
            // instead of on the UI thread would touch views off that thread.
            this.activity.runOnUiThread(new PostActionTask(this.activity, this.post, this.dialog, 1));
        } catch (Exception rpcError) {
            // Any exception from the delete call is caught, and a LocationParcel task with the
            // dialog is posted to the UI thread instead.
            this.activity.runOnUiThread(new LocationParcel(this.activity, 23, this.dialog));
        }
    }
}
