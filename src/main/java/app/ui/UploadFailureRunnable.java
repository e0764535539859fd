package app.ui;

import android.widget.TextView;

import art.lazying.echomind.MainActivity;

/**
 * kind 0 reports an avatar upload failure, and any other kind reports an email confirmation
 * failure. Both do nothing once the session has changed.
 */
public final class UploadFailureRunnable implements Runnable {

	public final int kind;
	public final MainActivity activity;
	public final InvitationRequest request;
	public final RequestToken row;
	public final Exception error;

	public UploadFailureRunnable(MainActivity activity, InvitationRequest request, RequestToken row, Exception error, int kind) {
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
				InvitationRequest summary = this.request;
				RequestToken view = this.row;
				Exception error = this.error;
				if (!activity.isSessionCurrent(summary)) {
				    break;
				}
				// The button is re-enabled only if the profile views are the same ones that
				// started the upload.
				if (view != null && activity.profileViews == view) {
				    view.button.setEnabled(true);
				    activity.setHeaderStatus(MainActivity.errorMessage3(error, "Avatar upload failed."),
				                    true);
				}
				TextView target = activity.statusText4;
				if (target != null) {
				    target.setText(MainActivity.errorMessage3(error, "Avatar upload failed."));
				}
			} break;

			default: {
				MainActivity activity = this.activity;
				InvitationRequest sessionSummary = this.request;
				RequestToken row = this.row;
				Exception error = this.error;
				if (!activity.isSessionCurrent(sessionSummary)) break;
				// Non-zero kinds require a non-null row.
				row.actionButton.setEnabled(true);
				activity.setHeaderStatus(
				                MainActivity.errorMessage3(error, "Email confirmation request failed."), true);
			} break;

		}
	}

}
