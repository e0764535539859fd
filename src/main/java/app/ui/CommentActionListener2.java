/*
 * Routes clicks on a comment panel's controls to one action chosen by mode: toggling, opening,
 * expanding or collapsing the panel, or sending a new comment. For a send, the text is first saved
 * as a draft through avatarLoader.enqueue. Only after that is the composer cleared and locked, and
 * a BackgroundTask is queued on the activity's background executor with the draft, session id,
 * scope key and post id.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class CommentActionListener2 implements View.OnClickListener {
	public final int mode;
	public final MainActivity activity;
	public final CommentPanel comment;

	public CommentActionListener2(MainActivity activity, CommentPanel comment, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.comment = comment;
	}

	@Override
	public void onClick(View v) {
		switch (this.mode) {
		case 0: {
			activity.toggleComments(comment);
			break;
		}
		case 1: {
			// 0 is View.VISIBLE, so this only opens a hidden panel and never closes an open one.
			if (comment.container.getVisibility() != 0) {
				activity.toggleComments(comment);
			}
			break;
		}
		case 2: {
			// Any authState other than 3 gets a sign-in toast and sends nothing.
			if (activity.authState != 3) {
				Toast.makeText(activity, "Sign in to comment", Toast.LENGTH_SHORT).show();
			} else {
				final String text = MainActivity.textOf(comment.input);
				if (text.isEmpty()) {
					comment.statusText.setText("Write a comment before sending.");
				} else {
					final String truncate = MainActivity.truncateWords(text);
					final String id = activity.settingsStore.getSessionId();
					final String key = activity.buildScopeKey(id);
					final Draft pendingReply;
					// The draft must be stored before the input is cleared; if enqueue throws, the
					// method returns with the typed text still in the composer.
					try {
						pendingReply = activity.avatarLoader
								.enqueue(key, comment.post.postId, null, truncate);
					} catch (final Exception error) {
						Log.w("EchoMindNative", "Could not persist comment before sending", error);
						comment.statusText.setText("Could not save this comment locally. The draft remains in the composer.");
						return;
					}
					comment.input.setText("");
					comment.sendButton.setEnabled(false);
					comment.sendButton.setText("Sending...");
					comment.input.setEnabled(false);
					comment.statusText.setText("Posting comment...");
					final int targetId = comment.post.postId;
					activity.backgroundExecutor.execute(new BackgroundTask(activity, pendingReply, id, key, targetId, comment));
				}
			}
			break;
		}
		case 3: {
			activity.setCommentsExpanded(comment, true);
			break;
		}
		// Any mode outside 0 to 3 collapses the panel.
		default: {
			activity.setCommentsExpanded(comment, false);
			break;
		}
		}
	}
}
