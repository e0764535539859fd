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

    /**
     * Holds the comment's PostPage, which the menu branches read when an item is clicked.
     */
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
                    MainActivity activity160 = activity;
                    InputPanelState card = comment;
                    if (which == 0) {
                        // Only authState 3 may report; any other state gets a sign-in toast and
                        // nothing is sent.
                        if (activity160.authState != 3) {
                            Toast.makeText(activity160, activity160.localize("Sign in to report comments.", "请先登录再举报评论。", "コメントを報告するにはログインしてください。"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        PostPage post169 = card.holder;
                        // A comment with no post is treated like one's own comment and cannot be
                        // reported.
                        if (post169 == null || activity160.isCurrentRoom(card.holder)) {
                            Toast.makeText(activity160, "You cannot report your own comment.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The report sends the post's postId with type "comment". translate takes
                        // English, Chinese and Japanese text.
                        activity160.reportContent(card.holder.commentId, "comment", activity160.localize("Report comment", "举报评论", "コメントを報告"));
                        return;
                    }
                    PostPage post168 = card.holder;
                    activity160.blockUser(post168.userId, post168.username);
                    return;
                }
            default:
                {
                    // Item 0 edits the comment, any other item deletes it; both are owner-only
                    MainActivity activity161 = activity;
                    InputPanelState card = comment;
                    if (which == 0) {
                        // Ownership is checked through isCurrentRoom before any dialog is built,
                        // for both edit and delete.
                        if (activity161.isCurrentRoom(card.holder)) {
                            LinearLayout layout162 = androidx.activity.SharedHelpers.newLinearLayout(activity161, 1);
                            layout162.setPadding(activity161.dp(20), 0, activity161.dp(20), 0);
                            EditText field162 = new EditText(activity161);
                            field162.setMinLines(3);
                            // The comment text comes from the post's title, and the cursor is
                            // placed at its end.
                            field162.setText(card.holder.content);
                            field162.setSelection(field162.getText().length());
                            field162.setInputType(147457);
                            layout162.addView(field162);
                            TextView error162 = activity161.makeEmptyLabel("");
                            error162.setPadding(0, activity161.dp(4), 0, 0);
                            // Error labels start hidden as View.GONE, so they take no space
                            // until shown.
                            error162.setVisibility(View.GONE);
                            layout162.addView(error162);
                            // Save gets a null listener here. The show listener receives the
                            // dialog, field, comment and error label once the dialog is shown.
                            AlertDialog dialog162 = new AlertDialog.Builder(activity161).setTitle("Edit comment").setView(layout162).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
                            dialog162.setOnShowListener(new DialogShowListener2(activity161, dialog162, field162, card, error162, 1));
                            dialog162.show();
                            return;
                        }
                        Toast.makeText(activity161, "Only the comment owner can edit it.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (activity161.isCurrentRoom(card.holder)) {
                        LinearLayout layout163 = androidx.activity.SharedHelpers.newLinearLayout(activity161, 1);
                        layout163.setPadding(activity161.dp(20), 0, activity161.dp(20), 0);
                        layout163.addView(activity161.createStyledTextView("This removes the comment, its replies, and cached enhancements.", 14, activity161.textColor, false));
                        TextView error163 = activity161.makeEmptyLabel("");
                        error163.setPadding(0, activity161.dp(6), 0, 0);
                        error163.setVisibility(View.GONE);
                        layout163.addView(error163);
                        AlertDialog dialog163 = new AlertDialog.Builder(activity161).setTitle("Delete comment?").setView(layout163).setNegativeButton("Cancel", null).setPositiveButton("Delete", null).create();
                        // Delete also gets a null listener. The show listener receives the dialog,
                        // error label and comment.
                        dialog163.setOnShowListener(new DialogShowListener5(activity161, dialog163, error163, card, 2));
                        dialog163.show();
                        return;
                    }
                    Toast.makeText(activity161, "Only the comment owner can delete it.", Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
