/*
 * Shows a failure on the UI if the session summary is still current. Kind 0 reports a failed
 * avatar upload. Any other kind reports a failed email confirmation request and re-enables its
 * button.
 */
package app.ui;

import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class UploadFailureRunnable implements Runnable {

	public final int kind;
	public final MainActivity activity;
	public final StampedText request;
	public final ProfileViews row;
	public final Exception error;

	public UploadFailureRunnable(MainActivity activity, StampedText request, ProfileViews row, Exception error, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.request = request;
		this.row = row;
		this.error = error;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				MainActivity activity = this.activity;
				StampedText summary = this.request;
				ProfileViews view = this.row;
				Exception error = this.error;
				// Results from an older session change nothing.
				if (!activity.isSessionCurrent(summary)) {
				    break;
				}
				// The avatar button and the header status change only if this row is still the
				// activity's current profile views; the status text updates regardless.
				if (view != null && activity.profileViews == view) {
				    view.avatarButton.setEnabled(true);
				    activity.setHeaderStatus(MainActivity.errorMessage3(error, "Avatar upload failed."),
				                    true);
				}
				TextView target = activity.profileStatusText;
				if (target != null) {
				    target.setText(MainActivity.errorMessage3(error, "Avatar upload failed."));
				}
			} break;

			default: {
				MainActivity activity = this.activity;
				StampedText sessionSummary = this.request;
				ProfileViews row = this.row;
				Exception error = this.error;
				if (!activity.isSessionCurrent(sessionSummary)) break;
				// This path requires a non-null row, unlike kind 0.
				row.updateEmailButton.setEnabled(true);
				activity.setHeaderStatus(
				                MainActivity.errorMessage3(error, "Email confirmation request failed."), true);
			} break;

		}
	}

}
