/*
 * Opens one post. Kind 0 fetches it with the current session id and hands it to a DispatchRunnable
 * on the UI thread. On any failure it logs the error and schedules a kind 1 task on the UI thread,
 * which reports the post as unavailable.
 */
package app.ui;

import android.util.Log;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class PostOpenTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final DeepLink post;
    public final int position;

    public PostOpenTask(MainActivity activity, DeepLink post, int position, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.post = post;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                DeepLink deepLink = this.post;
                int position = this.position;
                int inkColor = MainActivity.INK_COLOR;
                try {
                    SocialApi repository = activity.postRepository;
                    Post message = repository.fetchPost(deepLink.postId, ((AccountStore)repository.config).getSessionId());
                    activity.runOnUiThread(new DispatchRunnable(position, 0, activity, message));
                }
                catch (Exception exception) {
                    Log.w("EchoMindNative", "Exact post open failed for post=" + deepLink.postId, exception);
                    activity.runOnUiThread(new PostOpenTask(activity, deepLink, position, 1));
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                DeepLink deepLink = this.post;
                int position = this.position;
                int inkColor = MainActivity.INK_COLOR;
                int postId = deepLink.postId;
                // The message is shown only if the screen is still waiting for this exact open:
                // screenMode is 1, alphaLevel and unreadCount both equal position, and loadedCount
                // equals the post id. Example: position 3 with post 42 acts only when those fields
                // read 1, 3, 3 and 42; otherwise the stale failure is dropped.
                if (mainActivity.screenMode != 1 || mainActivity.alphaLevel != position || mainActivity.unreadCount != position || mainActivity.loadedCount != postId) break;
                mainActivity.loadedCount = 0;
                mainActivity.loadedTotal = 0;
                TextView titleText = mainActivity.titleText;
                if (titleText != null) {
                    titleText.setText("Posts opened; post #" + deepLink.postId + " is unavailable.");
                }
            }
        }



    }
}
