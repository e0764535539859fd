/*
 * Dispatches one of many small jobs against MainActivity, chosen by the task id given at
 * construction. Most ids call straight into the activity. Ids 3, 12, 22, 23 and 24 make blocking
 * API or store calls and then post a result or error object back through runOnUiThread. Ids 6 and
 * 18 clear a stored reconnect task and reopen a socket only while the activity is in the
 * foreground. Id 26 gates a background update check. Any id not handled by the switch closes
 * sockets and clears local caches.
 */
package app.ui;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import app.agent.http.AgentApiClient;
import art.lazying.echomind.MainActivity;

import java.util.concurrent.Executor;

import org.json.JSONObject;

// Runnable tasks for MainActivity, selected by task id; some run on a worker thread and post their result back to the UI thread.
public final class MainActivityTask2 implements Runnable {

    public final int taskId;

    public final MainActivity activity;

    public MainActivityTask2(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int taskId = this.taskId;
        MainActivity activity = this.activity;
            switch (taskId) {
                case 0:
                    activity.saveDraftInput();
                    return;
                case 1:
                    activity.sendDraft();
                    return;
                case 2:
                    activity.startChatRecording();
                    return;
                case 3:
                    try {
                        // Fetches the group list with the group store's session id; a missing
                        // "groups" array makes optJSONArray return null, which parseGroups
                        // receives as is.
                        JSONObject groupsPayload = AgentApiClient.getJson("/api/groups/list", activity.groupStore.store.getSessionId());
                        CommentOutbox result = new CommentOutbox(EchoMindRepository.parseGroups(groupsPayload.optJSONArray("groups")));
                        // Groups are saved before the UI task is posted, so the stored copy
                        // already matches what gets rendered.
                        activity.groupStore.saveGroups(result);
                        activity.runOnUiThread(new LocationParcel(activity, 12, result));
                        return;
                    } catch (Exception loadError) {
                        Log.w("EchoMindNative", "Native groups load failed", loadError);
                        // Each failure path passes its own code to ErrorDispatchTask: 2 here, 1
                        // for the friends load and 9 for the push test.
                        activity.runOnUiThread(new ErrorDispatchTask(activity, loadError, 2));
                        return;
                    }
                case 4:
                    activity.scrollViewToEnd(activity.scrollView);
                    return;
                case 5:
                    activity.saveDraftText();
                    return;
                case 6:
                    // The reconnect task field is cleared whether or not the activity is visible;
                    // in the background no socket is opened.
                    activity.chatReconnectTask = null;
                    if (activity.foregroundVisible) {
                        activity.connectChatSocket();
                        return;
                    }
                    return;
                case 7:
                    activity.recreate();
                    return;
                case 8:
                    activity.scrollView.smoothScrollTo(0, 0);
                    return;
                case 9:
                    activity.scrollViewToEnd(activity.scrollView);
                    return;
                case 10:
                    activity.clearIncomingInvite();
                    return;
                case 11:
                    activity.showMessage("Private media queue is busy. The recording remains safe locally.");
                    return;
                case 12:
                    FlagPair speechFlags;
                    try {
                        // If the status call throws, both flags fall back to false, so the UI task
                        // with code 16 still runs with a defined value.
                        speechFlags = activity.conversationStore.loadSpeechStatus();
                    } catch (Exception speechError) {
                        Log.w("EchoMindNative", "Speech service status unavailable", speechError);
                        speechFlags = new FlagPair(false, false);
                    }
                    activity.runOnUiThread(new LocationParcel(activity, 16, speechFlags));
                    return;
                case 13:
                    activity.reloadCachedFeed();
                    return;
                case 14:
                    activity.refreshVisibleCallbacks();
                    return;
                case 15:
                    activity.isFirstRun = false;
                    return;
                case 16:
                    activity.isFirstRun = false;
                    return;
                case 17:
                    activity.isFirstRun = false;
                    activity.draftText = "Offline; cached native data remains available.";
                    activity.refreshStatusLabel();
                    // The title changes only on screen mode 1, with a title view present and at
                    // least one cached post, using the current channel's tab title inside
                    // "Offline. Showing cached ... posts."
                    if (activity.screenMode == 1 && activity.titleText != null && !activity.postsById.isEmpty()) {
                        activity.titleText.setText("Offline. Showing cached " + activity.tabTitle(activity.currentChannel) + " posts.");
                    }
                    // scheduleRetry(false) runs on every pass through this branch, whether or not
                    // the title changed.
                    activity.scheduleRetry(false);
                    return;
                case 18:
                    // Same pattern as id 6, applied to the friends socket: refreshTask is cleared,
                    // and the socket reconnects only when foregroundVisible.
                    activity.refreshTask = null;
                    if (activity.foregroundVisible) {
                        activity.connectFriendsSocket();
                        return;
                    }
                    return;
                case 19:
                    activity.saveReplyDraft();
                    return;
                case 20:
                    activity.refreshNotificationBadges(false);
                    return;
                case 21:
                    activity.getClass();
                    Toast.makeText(activity, "Friend request updated", Toast.LENGTH_SHORT).show();
                    activity.loadFriends(true);
                    return;
                case 22:
                    try {
                        JSONObject request = new JSONObject();
                        // Sends an empty JSON body. The response is stored as the new
                        // notifications JSON before the UI task with code 0 runs; a failure posts
                        // code 1 instead.
                        JSONObject response = AgentApiClient.postJson("/api/notifications/mark_all_read", activity.settingsStore.getSessionId(), request);
                        activity.settingsStore.saveNotificationsJson(response.toString());
                        activity.runOnUiThread(new NotificationActionRunnable(activity, 0));
                        return;
                    } catch (Exception mutationError) {
                        Log.w("EchoMindNative", "Native mark notifications read failed", mutationError);
                        activity.runOnUiThread(new NotificationActionRunnable(activity, 1));
                        return;
                    }
                case 23:
                    try {
                        SocialApi payload = activity.apiClient.loadFriends();
                        activity.apiClient.saveFriendsPage(payload);
                        activity.runOnUiThread(new LocationParcel(activity, 11, payload));
                        return;
                    } catch (Exception loadError) {
                        Log.w("EchoMindNative", "Native friends load failed", loadError);
                        activity.runOnUiThread(new ErrorDispatchTask(activity, loadError, 1));
                        return;
                    }
                case 24:
                    try {
                        JSONObject request = new JSONObject();
                        JSONObject response = AgentApiClient.postJson("/api/push/test", activity.settingsStore.getSessionId(), request);
                        JSONObject nativeProviders = response.optJSONObject("native_providers");
                        // Without a native_providers object the detail is empty; otherwise it
                        // reads " Provider status: " followed by that object's JSON text and a
                        // period.
                        String detail = nativeProviders == null ? "" : " Provider status: " + nativeProviders.toString() + ".";
                        activity.runOnUiThread(new MainActivityTask(7, activity, detail));
                        return;
                    } catch (Exception e) {
                        activity.runOnUiThread(new ErrorDispatchTask(activity, e, 9));
                        return;
                    }
                case 25:
                    activity.scrollView.smoothScrollTo(0, 0);
                    return;
                case 26:
                    // The check is skipped entirely once the activity is finishing or destroyed,
                    // or while connectionPending is set.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        if (!activity.connectionPending) {
                            TimedFlag scheduler = activity.lifecycleHelper;
                            Executor executor = activity.backgroundExecutor;
                            scheduler.getClass();
                            SharedPreferences prefs = activity.getSharedPreferences("echomind-updates", 0);
                            long currentTime = System.currentTimeMillis();
                            // Update check: at most every six hours and not before the stored "later" time
                            if (!scheduler.enabled && currentTime - scheduler.timestamp >= 21600000L && currentTime >= prefs.getLong("later", 0L)) {
                                // enabled and timestamp are set before the work is queued, so any
                                // later call does nothing while enabled is true or within six
                                // hours of this one. For example, a check at time T blocks others
                                // until T + 21600000 ms.
                                scheduler.enabled = true;
                                scheduler.timestamp = currentTime;
                                // An installer package of "com.android.vending" yields "store";
                                // any other value, including null, yields "direct".
                                String deliveryChannel = "com.android.vending".equals(activity.getPackageManager().getInstallerPackageName(activity.getPackageName())) ? "store" : "direct";
                                UiTask4 updateTask = new UiTask4(scheduler, deliveryChannel, activity, prefs, 0);
                                executor.execute(updateTask);
                            }
                            return;
                        }
                        return;
                    }
                    return;
                case 27:
                    activity.checkComposerOverlap();
                    return;
                case 28:
                    activity.notificationsLoading = false;
                    // The loading flag is cleared before rendering. The notice then reports a load
                    // failure when no notifications are held, and otherwise says cached ones are
                    // shown.
                    activity.renderNotifications();
                    TextView noticeText = activity.noticeText;
                    if (noticeText != null) {
                        noticeText.setText(activity.notifications.isEmpty() ? activity.localize("Could not load notifications. Check the connection and retry.", "无法加载通知。请检查网络连接后重试。", "通知を読み込めませんでした。接続を確認して再試行してください。") : activity.localize("Offline. Showing cached notifications.", "当前离线，正在显示缓存的通知。", "オフラインです。キャッシュ済み通知を表示しています。"));
                        return;
                    }
                    return;
                default:
                    // Every id not matched above, including negative ones, closes the sockets
                    // before clearing local caches.
                    activity.closeSockets();
                    activity.clearLocalCaches();
            }
        return;
    }
}
