/*
 * Handles the post overflow menu, where owner decides what each choice means. An owner's choice 0
 * opens the visibility picker and choice 1 opens delete confirmation, each only after
 * isActiveComment passes. For anyone else, choice 0 reports the post and choice 1 blocks its
 * author. Other choices do nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class PostMenuListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean owner;
    public final Post post;

    public PostMenuListener(MainActivity activity, boolean owner, Post post) {
        this.activity = activity;
        this.owner = owner;
        this.post = post;
    }

    @Override
    public final void onClick(DialogInterface dialog, int choice) {
        if (owner && choice == 0) {
            if (!activity.isActiveComment(post)) {
                Toast.makeText(activity, "Only the owner can change visibility.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                String[] labels = new String[]{"Public", "Friends", "Private"};
                String[] values = new String[]{"public", "friends", "private"};
                // The picker preselects the entry matching the post's visibility and falls back to
                // Public at index 0 when none matches, including a null visibility.
                int selected = 0;
                for (int index = 0; index < values.length; index++) {
                    if (values[index].equals(post.visibility)) {
                        selected = index;
                        break;
                    }
                }
                // The kind 6 DialogActionListener receives the values array, so the index the user
                // picks maps to "public", "friends" or "private".
                new AlertDialog.Builder(activity).setTitle("Visibility").setSingleChoiceItems(labels, selected, new DialogActionListener(activity, post, values, 6)).setNegativeButton("Cancel", null).show();
                return;
            }
        } else if (owner && choice == 1) {
            if (!activity.isActiveComment(post)) {
                Toast.makeText(activity, "Only the owner can delete this post.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Delete is given no click listener here; the dialog is handed to a kind 1
                // SendHelper through the show listener once it is displayed.
                android.app.AlertDialog dialog1 = new AlertDialog.Builder(activity).setTitle("Delete post?").setMessage("This removes the post, comments, and cached enhancements from EchoMind.").setNegativeButton("Cancel", null).setPositiveButton("Delete", null).create();
                dialog1.setOnShowListener(new SendHelper(activity, dialog1, post, 1));
                dialog1.show();
                return;
            }
        } else if (!owner && choice == 0) {
            activity.reportContent(post.postId, "post", activity.localize("Report post", "\u4e3e\u62a5\u5e16\u5b50", "\u6295\u7a3f\u3092\u5831\u544a"));
            return;
        } else if (!owner && choice == 1) {
            activity.blockUser(post.userId, post.username);
        }
    }
}
