/*
 * Reports a failed background load on the UI and ignores results that no longer apply. Kind 0
 * handles group history: only when the active group's id still equals the expected key does it
 * build a status message, clear the loading flag and refresh the group views. Any other kind
 * handles blocked users: only for the same session id does it clear the blocking load flag, redraw
 * the list and show a localized error in red.
 */
package app.ui;

import android.graphics.Color;

import art.lazying.echomind.MainActivity;

public final class ErrorStatusRunnable implements Runnable {

	public final int kind;
	public final MainActivity activity;
	public final String expectedKey;
	public final Exception error;

	public ErrorStatusRunnable(MainActivity activity, String key, Exception error, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.expectedKey = key;
		this.error = error;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				MainActivity activity = this.activity;
				if (activity.activeGroup != null && expectedKey.equals(activity.activeGroup.id)) {
				    // Codes 401, 403 and 404 get fixed texts. Other HTTP codes use the body's
				    // error or message field, so code 500 with body {"error":"busy"} shows busy.
				    // Non-HTTP failures get the generic retry text.
				    String message = error instanceof HttpErrorException
				                    ? ((HttpErrorException)error).code == 401
				                            ? "Session expired. Sign in to load group history."
				                            : ((HttpErrorException)error).code == 403
				                                    ? "This account cannot read this group history."
				                                    : ((HttpErrorException)error).code == 404
				                                            ? "Group history endpoint returned 404. Use Realtime to retry the group socket."
				                                            : ((HttpErrorException)error).errorMessage(
				                                                            "Could not load group history. Use Refresh or Realtime to retry."
				                                            )
				                    : "Could not load group history. Use Refresh or Realtime to retry.";
				    activity.groupStatus = message;
				    activity.groupHistoryLoading = false;
				    activity.darkMode = false;
				    // The group thread is reopened only while the friends view is open.
				    if (activity.friendsOpen) activity.openGroupThread();
				    activity.loadThreadIfNeeded();
				    activity.reportPositionFailure();
				}
			} return;

			default: {
				MainActivity activity = this.activity;
				if (!expectedKey.equals(activity.settingsStore.getSessionId())) {
				    return;
				}
				activity.blockLoading = false;
				activity.renderBlockedUsers();
				if (activity.blockStatusView != null) {
				    activity.blockStatusView.setText(MainActivity.errorMessage(error,
				                    activity.localize(
				                                    "Could not refresh blocked users.",
				                                    "无法刷新已屏蔽用户。",
				                                    "ブロック一覧を更新できませんでした。")
				    ));
				    activity.blockStatusView.setTextColor(Color.rgb(185, 28, 28));
				}
			} break;

		}
	}

}
