/*
 * Handles a tap on a post: actionId 0 opens the poster's profile dialog, and any other id shows a
 * post actions menu.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import art.lazying.echomind.MainActivity;

public final class PostActionClickListener implements View.OnClickListener {
    public final int actionId;
    public final MainActivity activity;
    public final Post post;

    public PostActionClickListener(MainActivity activity, Post post, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
        this.post = post;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0: activity.showProfileDialog(post.userId, post.username, false); break;
            default: {
                boolean own = activity.isActiveComment(post);
                // When isActiveComment accepts the post, the menu offers Visibility and Delete.
                // Otherwise it offers localized Report and Block entries. PostMenuListener gets
                // the same flag so it can tell which list the tapped index refers to.
                String[] actions = own ? new String[] { "Visibility", "Delete" }
                        : new String[] { activity.localize("Report post", "举报帖子", "投稿を報告"), activity.localize("Block user", "屏蔽用户", "ユーザーをブロック") };
                new AlertDialog.Builder(activity)
                        .setTitle("Post actions")
                        .setItems(actions, new PostMenuListener(activity, own, post))
                        .show();
            }
        }
    }
}
