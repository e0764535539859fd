/*
 * Does a blocking load and hands the outcome to the UI thread. Kind 0 loads notifications for a
 * MainActivity and posts the marked-read list together with the page. Any other kind fetches
 * conversations for an AgentActivity and posts the result through its main handler. In both
 * branches a failure posts a separate error task instead of throwing.
 */
package app.ui;

import android.os.Handler;
import android.util.Log;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

import java.util.ArrayList;

public final class NotificationsLoadRunnable implements Runnable {


	public final int kind;
	public final androidx.activity.m_2 target;
	/**
	 * This field holds a user id rather than a request id, and flag holds the user-center or
	 * show-incoming choice, depending on kind.
	 */
	public final int requestId;
	public final boolean flag;

	public NotificationsLoadRunnable(androidx.activity.m_2 activity, int requestId, boolean flag, int kind) {
		this.kind = kind;
		this.target = activity;
		this.requestId = requestId;
		this.flag = flag;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				MainActivity activity = (MainActivity)target;
				final boolean userCenter = flag;
				final int userId = requestId;
				try {
				    NotificationPage result = activity.socialRepository.loadNotifications(
				                    userId
				    );
				    ArrayList displayList = new ArrayList<>();
				    ArrayList notifications = (ArrayList)result.notifications;
				    for (Object entry : notifications) {
				        NotificationModel item = (NotificationModel)entry;
				        // Null entries stay null, so the display list keeps the same positions as
				        // the page's notifications.
				        displayList.add(
				                        item == null ? null : item.markedRead()
				        );
				    }
				    activity.runOnUiThread(
				                    new BackgroundTask3(activity, userCenter, displayList,
				                                    result));
				} catch (final Exception exception) {
				    // The failure is logged with its stack trace before the error task is queued.
				    Log.w("EchoMindNative",
				                    "Native notifications load failed", exception);
				    activity.runOnUiThread(new MainActivityTask2(activity, 28));
				}
			} break;

			default: {
				AgentActivity activity = (AgentActivity)target;
				final int userId = requestId;
				final boolean showIncoming = flag;
				Handler handler = activity.mainHandler;
				try {
				    androidx.activity.result.d_2 result =
				                    activity.apiClient.getConversations();
				    handler.post(new UiTask2(activity, userId, result, showIncoming));
				} catch (final Exception exception) {
				    handler.post(new DispatchRunnable(userId, 5, (Object)activity, (Object)exception));
				}
			} break;

		}
	}

}
