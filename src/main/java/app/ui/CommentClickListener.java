/*
 * Routes taps on a comment's controls by action: 0 likes the comment, 1 loads or reveals replies
 * and toggles the reply composer, 2 opens an actions menu, and any other value sends the typed
 * reply. Each branch reads and updates the shared InputPanelState, whose holder is the comment on
 * screen. Network work goes to the activity's background executor together with the views it must
 * update. Branches that act for the user first require authState 3.
 */
package app.ui;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class CommentClickListener implements View.OnClickListener {
  public final int action;
  public final MainActivity activity;

  public final InputPanelState holder;

  public CommentClickListener(int action, MainActivity activity, InputPanelState holder) {
    this.action = action;
    this.activity = activity;
    this.holder = holder;
  }

  @Override
  public final void onClick(View v) {
    switch (this.action) {
      case 0: {
        final MainActivity activity = this.activity;
        // 3 is the signed-in state
        if (activity.authState != 3) {
          Toast.makeText(activity, "Sign in to like comments", Toast.LENGTH_SHORT).show();
          return;
        }
        final InputPanelState state = this.holder;
        // When the comment is gone or its bubble is no longer attached, the tap does nothing and
        // shows no message.
        if (state.holder != null && MainActivity.isBubbleAttached(state)) {
          final int commentId = state.holder.commentId;
          final IconButton button = state.primaryButton;
          button.setEnabled(false);
          // The old label is saved before "Liking..." replaces it. It is passed to the task
          // together with the disabled button.
          final String previousLabel = button.getText().toString();
          button.setText("Liking...");
          this.activity.backgroundExecutor.execute(new MainActivityTask3(this.activity,
              commentId, state, button, previousLabel));
        }

        break;
      }
      case 1: {
        final int inkColor = MainActivity.INK_COLOR;
        final MainActivity activity = this.activity;
        final InputPanelState comment = this.holder;
        final PostPage comment2 = comment.holder;
        if (comment2 == null) {
          return;
        }
        boolean notYetLoaded;
        // Replies are fetched only when the comment has some, the list is collapsed and not yet
        // ready. An expanded list whose action row exists is just made visible again.
        notYetLoaded = comment2.replyCount > 0 && !comment.expanded
            && !comment.ready;
        final View rowsView;
        if (notYetLoaded) {
          activity.loadReplies(comment, false);
        } else if (comment.expanded && (rowsView
            = comment.actionRow) != null) {
          rowsView.setVisibility(View.VISIBLE);
        }
        // A signed-out user who taps a comment with replies gets those replies without a message.
        // Only a comment with no replies shows the sign-in toast.
        if (activity.authState != 3) {
          if (comment.holder.replyCount > 0) {
            return;
          }
          Toast.makeText(activity, "Sign in to reply", Toast.LENGTH_SHORT).show();
        } else {
          final boolean visible = comment.footer.getVisibility() == android.view.View.VISIBLE;
          // Focus moves to the input only when the footer is being opened.
          comment.footer.setVisibility(visible ? View.GONE : View.VISIBLE);
          if (!visible) {
            comment.inputField.requestFocus();
          }
        }
        break;
      }
      case 2: {
        final int inkColor = MainActivity.INK_COLOR;
        final MainActivity activity = this.activity;
        final InputPanelState comment = this.holder;
        // When activity.isCurrentRoom accepts the comment, the menu offers Edit and Delete through
        // CommentActionListener mode 1. Other comments get localized Report and Block entries
        // through mode 0. A null holder that is not accepted opens no menu.
        if (activity.isCurrentRoom(comment.holder)) {
          if (!activity.isCurrentRoom(comment.holder)) {
            Toast.makeText(activity, "Only the comment owner can manage it.", Toast.LENGTH_SHORT).show();
          } else {
            final String[] options = {"Edit", "Delete"};
            new AlertDialog.Builder(activity).setTitle("Comment actions")
                .setItems(options, new CommentActionListener(1, activity, comment)).show();
          }
        } else if (comment.holder != null) {
          final String[] options = {activity.localize(
                  "Report comment", "\u4e3e\u62a5\u8bc4\u8bba", "\u30b3\u30e1\u30f3\u30c8\u3092\u5831\u544a"), activity.localize("Block user", "\u5c4f\u853d\u7528\u6237", "\u30e6\u30fc\u30b6\u30fc\u3092\u30d6\u30ed\u30c3\u30af")};
          new AlertDialog.Builder(activity).setTitle(activity
                  .localize("Comment actions", "\u8bc4\u8bba\u64cd\u4f5c", "\u30b3\u30e1\u30f3\u30c8\u64cd\u4f5c"))
                  .setItems(options, new CommentActionListener(0, activity, comment))
                  .show();
        }

        break;
      }
      default: {
        final MainActivity activity = this.activity;
        if (activity.authState != 3) {
          Toast.makeText(activity, "Sign in to reply", Toast.LENGTH_SHORT).show();
          return;
        }
        final InputPanelState state = this.holder;
        if (state.holder == null || !MainActivity.isBubbleAttached(state)) {
          Toast.makeText(activity, "This comment is no longer visible.", Toast.LENGTH_SHORT).show();
          return;
        }
        final String text = MainActivity.textOf(state.inputField);
        if (text.isEmpty()) {
          state.inputField.setError("Write a reply before sending.");
          return;
        }
        final int commentId = state.holder.commentId;
        // The reply goes to the comment's post id when it is positive, and to the thread's post id
        // otherwise.
        final int postId = state.holder.postId > 0 ? state.holder.postId : state.host.post.postId;
        // The text is shortened by truncateWords before it is saved or sent, so the stored draft
        // and the request carry the same limited text.
        final String limited = MainActivity.truncateWords(text);
        final String accessToken = activity.settingsStore.getSessionId();
        final String sessionKey = activity.buildScopeKey(accessToken);
        final Draft pendingReply;
        // The reply is persisted through avatarLoader.enqueue before anything else changes. If
        // that throws, the method returns with the composer text untouched and an error shown in
        // counterText.
        try { pendingReply = activity.avatarLoader.enqueue(sessionKey, postId, commentId, limited); }
        catch (Exception ex) { Log.w("EchoMindNative", "Could not persist reply before sending", ex); state.counterText.setText("Could not save this reply locally. The draft remains in the composer."); state.counterText.setVisibility(View.VISIBLE); return; }
        // The composer is cleared and every control locked only after the draft is saved. A failed
        // save therefore never loses text, and the disabled send button cannot be tapped again
        // while a reply is pending.
        state.inputField.setText("");
        state.listening = true;
        state.inputField.setError(null);
        state.inputField.setEnabled(false);
        state.cancelButton.setEnabled(false);
        state.sendButton.setEnabled(false);
        state.sendButton.setText("Sending...");
        state.counterText.setText("Posting reply...");
        state.counterText.setVisibility(View.VISIBLE);
        // ReplyTask gets the saved draft, the token, the scope key, both ids and the panel, so the
        // background send works on the persisted copy rather than on the composer.
        activity.backgroundExecutor.execute(new ReplyTask(activity, pendingReply, accessToken, sessionKey, postId, state, commentId));
        break;
      }
    }
  }
}
