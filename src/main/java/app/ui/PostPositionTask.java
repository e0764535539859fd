package app.ui;

import android.view.View;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Mode 0, from the CommentPanel constructor, places a loaded comment thread. Mode 1 forwards to
 * applyRemoteMessage.
 */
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
        Object comment = this.secondArg;
        // Local names are swapped relative to the constructor parameters: intArgOne is passed
        // first to both isBoundMessageView and applyRemoteMessage.
        int postId = this.intArgTwo;
        int totalComments = this.intArgOne;
        Object commentParent = this.firstArg;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                CommentPanel commentPanel = (CommentPanel) commentParent;
                FeedSnapshot feedSnapshot = (FeedSnapshot) comment;
                // A result for a panel no longer bound to this message is dropped.
                if (mainActivity.isBoundMessageView(commentPanel, totalComments, postId)) {
                    // The panel is rebuilt from scratch: views, holders and pending are cleared
                    // before comments are added.
                    commentPanel.busy = false;
                    LinkedHashMap holders = commentPanel.holders;
                    commentPanel.loaded = true;
                    commentPanel.failed = false;
                    commentPanel.container.removeAllViews();
                    holders.clear();
                    commentPanel.pending.clear();
                    commentPanel.total = feedSnapshot.total;
                    List commentList = feedSnapshot.comments;
                    commentPanel.count = commentList.size();
                    mainActivity.addComments(commentPanel, commentList);
                    Comment selectedComment = feedSnapshot.target;
                    // The target is appended separately only when it is a top-level comment not
                    // already in the list.
                    if (selectedComment != null && feedSnapshot.parent == null && !holders.containsKey(selectedComment.id)) {
                        mainActivity.addComments(commentPanel, Collections.singletonList(selectedComment));
                    }
                    Comment selectedReply = feedSnapshot.parent;
                    if (selectedReply != null) {
                        int targetId = selectedReply.id;
                        if (!holders.containsKey(targetId)) {
                            mainActivity.addComments(commentPanel, Collections.singletonList(selectedReply));
                        }
                        CommentHolder holder = (CommentHolder) holders.get(targetId);
                        if (holder != null) {
                            // neededReplyIds is not cleared, so the reply count below covers
                            // earlier and newly shown ids: 3 known plus 2 new distinct ids gives
                            // 5.
                            HashSet neededReplyIds = holder.replyIds;
                            HashSet shownReplyIds = holder.shownReplyIds;
                            MainActivity.clearBubbles(holder);
                            shownReplyIds.clear();
                            Iterator it = ((List) feedSnapshot.replies).iterator();
                            while (it.hasNext()) {
                                Comment reply = (Comment) it.next();
                                if (reply != null) {
                                    int replyId = reply.id;
                                    // Replies without a positive id are skipped, and the set add
                                    // drops duplicates.
                                    if (replyId > 0 && shownReplyIds.add(replyId)) {
                                        neededReplyIds.add(replyId);
                                        holder.repliesContainer.addView(mainActivity.createCommentView(commentPanel, reply, true));
                                    }
                                }
                            }
                            holder.repliesExpanded = true;
                            holder.repliesLoading = false;
                            // 0 is View.VISIBLE.
                            holder.repliesContainer.setVisibility(0);
                            holder.comment = holder.comment.withCount(neededReplyIds.size());
                            holder.replyCountView.setText(MainActivity.replyLabel(holder.comment.replyCount));
                        }
                    }
                    // The footer counts only the fetched list, not a separately added target or
                    // parent.
                    MainActivity.updateCommentsFooter(commentList.size(), commentPanel);
                    // The comment number comes from loadedTotal, and the highlighted holder is
                    // looked up by that number, not by the target's id.
                    int commentId = mainActivity.loadedTotal;
                    if (selectedComment == null) {
                        String str = feedSnapshot.fromHistory ? " in available history" : " in this thread";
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
                        CommentHolder targetHolder = (CommentHolder) holders.get(commentId);
                        if (targetHolder != null && (targetView = targetHolder.view) != null) {
                            targetView.setElevation(mainActivity.dp(4));
                            targetHolder.view.setContentDescription("Target comment " + commentId);
                            if (targetHolder.view != null && mainActivity.scrollView != null) {
                                // Posted to the view's queue so the scroll runs after the current
                                // pass has added the new views.
                                targetHolder.view.post(new ScrollToViewRunnable(mainActivity, targetHolder.view, 0));
                            }
                        }
                    }
                    // Cleared so the pending position is applied only once.
                    mainActivity.loadedCount = 0;
                    mainActivity.loadedTotal = 0;
                    mainActivity.unreadCount = 0;
                }
                break;
            default:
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
