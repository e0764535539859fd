/*
 * Runnable posted with a mode that picks one action on the main activity: marking all
 * notifications read, reporting that marking failed, running visible actions, clearing caches,
 * connecting the chat or friends socket, reporting a visibility failure, or hiding the intro.
 * Modes 0, 1 and 5 run the private helpers below, and the other modes call straight into the
 * activity.
 */
package app.ui;

import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

/** Runs one of several notification and connection actions, selected by mode. */
public final class NotificationActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public NotificationActionRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                onReadAccepted();
                break;
            case 1:
                onReadRejected();
                break;
            case 2:
                activity.runVisibleActions();
                break;
            case 3:
                activity.clearLocalCaches();
                break;
            case 4:
                activity.connectChatSocket();
                break;
            case 5:
                onVisibilityFailure();
                break;
            case 6:
                activity.connectFriendsSocket();
                break;
            // Every mode above 6, and any negative mode, only clears introVisible.
            default:
                activity.introVisible = false;
                break;
        }
    }

    private void onReadAccepted() {
        MainActivity self = activity;
        // A replacement list is built because each entry is swapped for whatever markedRead
        // returns; null entries are dropped on the way.
        ArrayList<NotificationModel> items = new ArrayList<NotificationModel>();
        Iterator<NotificationModel> read = self.notifications.iterator();
        while (read.hasNext()) {
            NotificationModel notification = read.next();
            if (notification != null) {
                items.add(notification.markedRead());
            }
        }
        // Clearing and refilling keeps the same notifications list object, so any other holder of
        // that reference sees the read entries.
        self.notifications.clear();
        self.notifications.addAll(items);
        // The read list is saved with its cursor and badge flag before the list and the bell badge
        // are redrawn.
        self.socialRepository.saveNotifications(self.notifications, self.notificationsCursor, self.badgesEnabled);
        self.renderNotifications();
        self.updateBellBadge();
        // localize takes the English, Chinese and Japanese texts, in that order.
        self.showStatus(self.localize(
                "Notifications marked read; badge summary updated.",
                "通知已标为已读，角标摘要已更新。",
                "通知を既読にし、バッジの集計を更新しました。"));
        self.refreshStatusLabel();
        TextView status = self.noticeText;
        // noticeText is null-checked; when it is null, only the status line shows the result.
        if (status != null) {
            status.setText(self.localize(
                    "All notifications marked read.",
                    "所有通知均已标为已读。",
                    "すべての通知を既読にしました。"));
        }
    }

    private void onReadRejected() {
        activity.showStatus(activity.localize(
                "Could not mark notifications read.",
                "无法将通知标为已读。",
                "通知を既読にできませんでした。"));
        activity.refreshStatusLabel();
    }

    private void onVisibilityFailure() {
        MainActivity self = activity;
        // titleText is null-checked, but the toast is shown either way.
        if (self.titleText != null) {
            self.titleText.setText("Visibility update failed. Retry when online or check permissions.");
        }
        Toast.makeText(self, "Visibility update failed.", Toast.LENGTH_SHORT).show();
    }
}
