/*
 * Carries a deferred UI update as a Runnable in one of two modes, fixed by the constructor used.
 * Mode 0 refills a CommentPanel from a FeedSnapshot and expands the replies of a target comment.
 * It then writes status text, scrolls to the comment whose id is in the activity's loadedTotal,
 * and resets the activity's positioning counters. Mode 1 forwards its two ints and two strings to
 * applyRemoteMessage. The generic fields hold different types in each mode, so each branch casts
 * them back to what its constructor stored.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class PostPositionTask implements Runnable {
    public final Object firstArg;
    public final Object secondArg;
    public final MainActivity activity;
    public final int intArgOne;
    public final int intArgTwo;
    public final int mode;

    public PostPositionTask(int postId, int totalComments, MainActivity mainActivity, String usernameForRouting, String publicUrl) {
        this.mode = 1;
        this.activity = mainActivity;
        this.firstArg = usernameForRouting;
        this.intArgOne = postId;
        this.intArgTwo = totalComments;
        this.secondArg = publicUrl;
    }

    @Override
    public final void run() {
        View targetView;
        int i = this.mode;
        // The local names do not follow the constructors: the local postId holds intArgTwo, and
        // totalComments holds intArgOne.
        Object comment = this.secondArg;
        int postId = this.intArgTwo;
        int totalComments = this.intArgOne;
        Object commentParent = this.firstArg;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                CommentPanel commentPanel = (CommentPanel) commentParent;
                FeedSnapshot feedSnapshot = (FeedSnapshot) comment;
                // Skips the whole update when isBoundMessageView returns false for the panel and
                // the two ids, so a late result leaves a panel that now shows other content
                // untouched.
                if (mainActivity.isBoundMessageView(commentPanel, totalComments, postId)) {
                    commentPanel.loading = false;
                    LinkedHashMap holders = commentPanel.holders;
                    commentPanel.loaded = true;
                    commentPanel.failed = false;
                    // Views, holders and renderedIds are cleared together, so the renderComments
                    // calls below start from an empty panel and the containsKey checks see only
                    // this snapshot.
                    commentPanel.container.removeAllViews();
                    holders.clear();
                    commentPanel.renderedIds.clear();
                    commentPanel.totalCount = feedSnapshot.total;
                    List commentList = feedSnapshot.items;
                    commentPanel.shownCount = commentList.size();
                    mainActivity.renderComments(commentPanel, commentList);
                    PostPage selectedComment = feedSnapshot.start;
                    // The start comment is added on its own only when there is no end comment and
                    // the page does not already include it. When end is set, start is not added
                    // separately here.
                    if (selectedComment != null && feedSnapshot.end == null && !holders.containsKey(selectedComment.commentId)) {
                        mainActivity.renderComments(commentPanel, Collections.singletonList(selectedComment));
                    }
                    PostPage selectedReply = feedSnapshot.end;
                    if (selectedReply != null) {
                        int targetId = selectedReply.commentId;
                        // The end comment is rendered if it is missing, so that its holder exists
                        // for the reply block below.
                        if (!holders.containsKey(targetId)) {
                            mainActivity.renderComments(commentPanel, Collections.singletonList(selectedReply));
                        }
                        InputPanelState holder = (InputPanelState) holders.get(targetId);
                        if (holder != null) {
                            HashSet neededReplyIds = holder.pendingIds;
                            HashSet shownReplyIds = holder.selectedIds;
                            MainActivity.clearBubbles(holder);
                            shownReplyIds.clear();
                            Iterator it = ((List) feedSnapshot.tags).iterator();
                            while (it.hasNext()) {
                                PostPage reply = (PostPage) it.next();
                                if (reply != null) {
                                    int replyId = reply.commentId;
                                    // Set.add returns false for an id already in selectedIds, so a
                                    // reply that appears twice in tags gets only one view. Ids of
                                    // zero or below are skipped.
                                    if (replyId > 0 && shownReplyIds.add(replyId)) {
                                        neededReplyIds.add(replyId);
                                        holder.actionRow.addView(mainActivity.createCommentView(commentPanel, reply, true));
                                    }
                                }
                            }
                            holder.expanded = true;
                            holder.ready = false;
                            holder.actionRow.setVisibility(View.VISIBLE);
                            // pendingIds is not cleared in this block, so the reply count is its
                            // size after the additions, including any ids it already held.
                            holder.holder = holder.holder.withReplyCount(neededReplyIds.size());
                            holder.secondaryButton.setText(MainActivity.replyLabel(holder.holder.replyCount));
                        }
                    }
                    MainActivity.updateCommentsFooter(commentList.size(), commentPanel);
                    // loadedTotal holds the comment id to position to; it is read here and set to
                    // 0 at the end of this branch.
                    int commentId = mainActivity.loadedTotal;
                    if (selectedComment == null) {
                        // When hasMore is true, the message says the comment was not found in the
                        // available history; otherwise it says it was not found in this thread.
                        String str = feedSnapshot.hasMore ? " in available history" : " in this thread";
                        commentPanel.statusView.setText("Comment #" + commentId + " could not be positioned" + str + ".");
                        TextView titleText = mainActivity.titleText;
                        if (titleText != null) {
                            titleText.setText("Post opened; comment #" + commentId + " could not be positioned.");
                        }
                    } else {
                        commentPanel.statusView.setText("Opened comment #" + commentId + ".");
                        TextView titleView = mainActivity.titleText;
                        if (titleView != null) {
                            titleView.setText("Opened post #" + mainActivity.loadedCount + " at comment #" + commentId + ".");
                        }
                        // Highlight the target comment and scroll to it.
                        InputPanelState targetHolder = (InputPanelState) holders.get(commentId);
                        if (targetHolder != null && (targetView = targetHolder.container) != null) {
                            // A dp(4) elevation and a content description mark the target comment,
                            // both visually and for accessibility tools.
                            targetView.setElevation(mainActivity.dp(4));
                            targetHolder.container.setContentDescription("Target comment " + commentId);
                            if (targetHolder.container != null && mainActivity.scrollView != null) {
                                // Posting to the container's queue runs ScrollToViewRunnable later
                                // on the UI thread, after the work of this run has finished.
                                targetHolder.container.post(new ScrollToViewRunnable(mainActivity, targetHolder.container, 0));
                            }
                        }
                    }
                    // Zeroing the three counters makes a later run read 0 for them. This happens
                    // only when the panel was still bound.
                    mainActivity.loadedCount = 0;
                    mainActivity.loadedTotal = 0;
                    mainActivity.unreadCount = 0;
                }
                break;
            default:
                // Arguments are passed in the order intArgOne, firstArg, intArgTwo, secondArg,
                // which for the first constructor is postId, usernameForRouting, totalComments,
                // publicUrl.
                mainActivity.applyRemoteMessage(totalComments, (String) commentParent, postId, (String) comment);
                break;
        }
    }

    public PostPositionTask(MainActivity mainActivity, CommentPanel commentPanel, FeedSnapshot feedSnapshot, int postId, int totalComments) {
        this.mode = 0;
        this.activity = mainActivity;
        this.firstArg = commentPanel;
        this.secondArg = feedSnapshot;
        this.intArgOne = postId;
        this.intArgTwo = totalComments;
    }
}
