/*
 * Handles the item picked from a comment's options dialog, acting on the PostPage held by the
 * captured InputPanelState. Kind 0 offers report or block. Reporting requires authState 3 and a
 * comment that isCurrentRoom does not match, and then calls reportContent with the comment id and
 * a localized title. Other kinds offer edit or delete, allowed only when isCurrentRoom matches the
 * comment. Each of these builds a dialog with a hidden error label and passes the dialog's pieces
 * to a show listener.
 */
package app.ui;

import android.view.View;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

// Comment menu handlers: report or block (kind 0), edit or delete (other kinds).
public final class CommentActionListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final MainActivity activity;

    public final InputPanelState comment;

    public CommentActionListener(int kind, MainActivity activity, InputPanelState comment) {
        this.kind = kind;
        this.activity = activity;
        this.comment = comment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                {
                    // Item 0 reports the comment, any other item blocks its author
                    InputPanelState card = comment;
                    if (which == 0) {
                        // Only authState 3 may report; every other state stops here with a
                        // localized sign-in prompt.
                        if (activity.authState != 3) {
                            Toast.makeText(activity, activity.localize("Sign in to report comments.", "请先登录再举报评论。", "コメントを報告するにはログインしてください。"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        PostPage post = card.holder;
                        // A comment with no holder is rejected the same way as one that
                        // isCurrentRoom matches; both get the own-comment toast.
                        if (post == null || activity.isCurrentRoom(card.holder)) {
                            Toast.makeText(activity, "You cannot report your own comment.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        activity.reportContent(card.holder.commentId, "comment", activity.localize("Report comment", "举报评论", "コメントを報告"));
                        return;
                    }
                    // The block path reads userId and username straight from card.holder, so it
                    // needs the holder to be non-null.
                    PostPage post = card.holder;
                    activity.blockUser(post.userId, post.username);
                    return;
                }
            default:
                {
                    // Item 0 edits the comment, any other item deletes it; both are owner-only
                    InputPanelState card = comment;
                    if (which == 0) {
                        if (activity.isCurrentRoom(card.holder)) {
                            LinearLayout layout = androidx.activity.SharedHelpers.newLinearLayout(activity, 1);
                            layout.setPadding(activity.dp(20), 0, activity.dp(20), 0);
                            EditText field = new EditText(activity);
                            field.setMinLines(3);
                            // The field starts with the current text and the cursor is placed at
                            // its end, so editing continues from the last character.
                            field.setText(card.holder.content);
                            field.setSelection(field.getText().length());
                            field.setInputType(147457);
                            layout.addView(field);
                            TextView error = activity.makeEmptyLabel("");
                            error.setPadding(0, activity.dp(4), 0, 0);
                            // Error labels start hidden as View.GONE, so they take no space
                            // until shown.
                            error.setVisibility(View.GONE);
                            layout.addView(error);
                            // Save gets a null listener here. AlertDialog buttons exist only once
                            // the dialog is shown, so DialogShowListener2 receives the dialog,
                            // field, card and error label to act when it appears.
                            AlertDialog editDialog = new AlertDialog.Builder(activity).setTitle("Edit comment").setView(layout).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
                            editDialog.setOnShowListener(new DialogShowListener2(activity, editDialog, field, card, error, 1));
                            editDialog.show();
                            return;
                        }
                        Toast.makeText(activity, "Only the comment owner can edit it.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (activity.isCurrentRoom(card.holder)) {
                        LinearLayout layout = androidx.activity.SharedHelpers.newLinearLayout(activity, 1);
                        layout.setPadding(activity.dp(20), 0, activity.dp(20), 0);
                        // The warning says that replies and cached enhancements are removed too,
                        // so the user sees the full scope before confirming.
                        layout.addView(activity.createStyledTextView("This removes the comment, its replies, and cached enhancements.", 14, activity.textColor, false));
                        TextView error = activity.makeEmptyLabel("");
                        error.setPadding(0, activity.dp(6), 0, 0);
                        error.setVisibility(View.GONE);
                        layout.addView(error);
                        AlertDialog deleteDialog = new AlertDialog.Builder(activity).setTitle("Delete comment?").setView(layout).setNegativeButton("Cancel", null).setPositiveButton("Delete", null).create();
                        // As with editing, Delete has a null listener, and the show listener
                        // receives the dialog, the error label and the card.
                        deleteDialog.setOnShowListener(new DialogShowListener5(activity, deleteDialog, error, card, 2));
                        deleteDialog.show();
                        return;
                    }
                    Toast.makeText(activity, "Only the comment owner can delete it.", Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
