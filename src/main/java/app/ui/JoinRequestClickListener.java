/*
 * Decides what a tap on a group's join control does, based on the activity's authState and the
 * membership object. When membership.a() is true and authState is 3, it closes the open dialog and
 * opens the group thread on tab 5. When authState is 3 and membership.b is positive, it sends a
 * join request in the background. Every other case stores the target group and opens sign-in with
 * provider 5.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class JoinRequestClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final com.google.android.gms.internal.play_billing.u1_2 membership;
	public final GroupSummary invite;
	public final DeepLink selected;
	public final int index;
	public final Button sendButton;
	public final TextView statusText;

	public JoinRequestClickListener(MainActivity activity, com.google.android.gms.internal.play_billing.u1_2 membership,
			GroupSummary invite, DeepLink selected, int index, Button sendButton, TextView statusText) {
		this.activity = activity;
		this.membership = membership;
		this.invite = invite;
		this.selected = selected;
		this.index = index;
		this.sendButton = sendButton;
		this.statusText = statusText;
	}

	@Override
	public void onClick(View v) {
		if (membership.a() && activity.authState == 3) {
			if (activity.dialog != null) {
				activity.dialog.dismiss();
			}
			activity.upsertAccount(invite);
			activity.showTab(5);
			activity.openGroupThread(invite, selected, index);
		} else if (activity.authState == 3 && membership.b > 0) {
			// Only a "guest" or "rejected" value of membership.d may send a request; any other
			// value returns without feedback.
			if (!"guest".equals(membership.d) && !"rejected".equals(membership.d)) {
				return;
			}
			final StampedText stampedText = activity.newSessionRequest();
			// The button and status text change before MainTaskRunnable2 is queued, and that task
			// receives both views along with the request stamp.
			sendButton.setEnabled(false);
			sendButton.setText("Sending request...");
			statusText.setText("Submitting your request to the group admins...");
			activity.backgroundExecutor.execute(new MainTaskRunnable2(activity, membership, stampedText, selected, index, sendButton, statusText));
		} else {
			if (activity.dialog != null) {
				activity.dialog.dismiss();
			}
			// Without a selected link, the target is parsed from the group path built from
			// invite.id.
			activity.conversationState = selected == null ? DeepLink.parseUrl(MainActivity.groupPath(invite.id)) : selected;
			activity.authProvider = 5;
			activity.showSignIn(5);
		}
	}
}
