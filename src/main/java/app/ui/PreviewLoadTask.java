/*
 * Loads one page of invitations off the UI thread, merges it with the activity's cached friends,
 * saves it for the current session and hands it to the UI thread through an ActionTask. A page
 * fetched for a session that is no longer current is dropped before saving. Failures are reported
 * through UiTask5 on the UI thread instead.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class PreviewLoadTask implements Runnable {
	public final boolean forceRefresh;
	public final int position;
	public final MainActivity activity;
	public final IconButton callback;
	public final LinearLayout container;
	public final TextView label;
	public final StampedText target;

	public PreviewLoadTask(MainActivity activity2, int i, boolean z, StampedText stampedText, LinearLayout linearLayout, TextView textView, IconButton callback) {
		this.activity = activity2;
		this.position = i;
		this.forceRefresh = z;
		this.target = stampedText;
		this.container = linearLayout;
		this.label = textView;
		this.callback = callback;
	}

	@Override
	public final void run() {
		MainActivity activity = this.activity;
		int position = this.position;
		boolean forceRefresh = this.forceRefresh;
		StampedText target = this.target;
		LinearLayout container = this.container;
		TextView label = this.label;
		IconButton callback = this.callback;
		int i = MainActivity.INK_COLOR;
		try {
			InvitationPage fetched = activity.socialRepository.loadInvitations(position);
			// forceRefresh is passed straight to the merge, which combines it with the cached
			// friends.
			InvitationPage invitationPage = EchoMindRepository.mergeInvitations(activity.cachedFriends, fetched, forceRefresh);
			// Checked after the load, so a session change during the fetch discards the page
			// instead of saving or showing it.
			if (!activity.isSessionCurrent(target)) {
				return;
			}
			EchoMindRepository repository = activity.socialRepository;
			String sessionId = repository.store.getSessionId();
			// A blank stored session id skips the save, but the page is still shown.
			if (!EchoMindRepository.cleanField(sessionId).isEmpty()) {
				repository.saveInvitations(sessionId, invitationPage);
			}
			activity.runOnUiThread(new ActionTask(activity, target, invitationPage, container, label, callback, 11));
		} catch (Exception error) {
			activity.runOnUiThread(new UiTask5(activity, target, label, error, callback));
		}
	}
}
