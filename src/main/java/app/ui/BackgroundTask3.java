/*
 * Runs one of seven jobs chosen by kind, reading its inputs from the shared activity, arg1, arg2
 * and flag fields, whose meaning depends on that kind. Kinds 0, 1, 2 and 5 call repositories and
 * hand the outcome back through runOnUiThread to a follow-up task. Kinds 3 and 4 and any other
 * value change the activity's lists, cursors and state in place. Kind 4 also calls setText on a
 * view, which Android allows only on the UI thread. The casts in each branch require the activity
 * and arguments to match the kind they were built with.
 */
package app.ui;

import android.app.Activity;
import android.util.Log;

import app.agent.ui.AttachmentEntry;
import art.lazying.echomind.GameActivity;
import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class BackgroundTask3 implements Runnable {
    /**
     * Selects the branch in run; any value other than 0 to 5 reaches the default branch, which
     * casts the activity to AgentActivity.
     */
    public final int kind;
    public final Activity activity;
    public final boolean flag;
    public final Object arg1;
    public final Object arg2;

    public BackgroundTask3(MainActivity receiver, Object arg1, boolean flag, Object arg2, int kind) {
        this.kind = kind;
        this.activity = receiver;
        this.arg1 = arg1;
        this.flag = flag;
        this.arg2 = arg2;
    }

    /**
     * Sets the same fields as the constructor above but takes any Activity, so game and agent
     * screens can be passed; only the parameter order differs.
     */
    public BackgroundTask3(Activity receiver, Object arg1, Object arg2, boolean flag, int kind) {
        this.kind = kind;
        this.activity = receiver;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.flag = flag;
    }

    /**
     * Fixes kind 4: arg1 is the incoming notification list and arg2 the page whose cursor and
     * hasMore value are stored.
     */
    public BackgroundTask3(MainActivity receiver, boolean flag, ArrayList<NotificationModel> arg1, NotificationPage arg2) {
        this.kind = 4;
        this.activity = receiver;
        this.flag = flag;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * Fixes kind 6, which run handles in the default branch; the attachment goes into arg2 and the
     * session id into arg1, matching the casts there.
     */
    public BackgroundTask3(AgentActivity receiver, AttachmentEntry arg1, String arg2, boolean flag) {
        this.kind = 6;
        this.activity = receiver;
        this.arg2 = arg1;
        this.arg1 = arg2;
        this.flag = flag;
    }

    @Override
    public final void run() {
        ArrayList<NotificationModel> arrayList;
        ArrayList<NotificationModel> merged;
        switch (kind) {
            case 0:
                GameActivity receiver = (GameActivity) activity;
                String rawText = (String) arg1;
                String mimeType = (String) arg2;
                boolean conversationOnly = flag;
                try {
                    GameConfig game = receiver.history;
                    // A round needs a room with a session; with no history or an empty session id,
                    // a practice room is created from the spinner choices, with normal and 5 as
                    // fallbacks.
                    if (game == null || game.sessionId.isEmpty()) {
                        String mode = receiver.gameMode;
                        String difficulty = GameActivity.selectedValue(GameActivity.difficultyKeys, receiver.difficultySpinner, "normal");
                        int rounds;
                        try {
                            rounds = Integer.parseInt(GameActivity.selectedValue(GameActivity.roundCounts, receiver.roundsSpinner, "5"));
                        } catch (Exception e) {
                            // Fall back to the mode's default round count.
                            rounds = "syntaxkata".equals(receiver.gameMode) ? 1 : 5;
                        }
                        game = receiver.gameRepository.createPracticeRoom(rounds, mode, difficulty);
                    }
                    GameSession session = receiver.gameRepository.prepareGameRound(game, rawText, mimeType, conversationOnly);
                    // Only the room actually used, which may be the one just created, is passed to
                    // the UI task with the prepared session.
                    receiver.runOnUiThread(new ActivityTask(receiver, game, session, 1));
                } catch (Exception e) {
                    receiver.runOnUiThread(new GameErrorTask(receiver, e, 0));
                }
                return;
            case 1:
                MainActivity receiver3 = (MainActivity) activity;
                String outboxKey = (String) arg1;
                String accountId = (String) arg2;
                boolean manualReplay = flag;
                // created collects comments the server accepted and dropped counts drafts
                // discarded as not retryable; both are reported even when the loop stops early.
                ArrayList<IndexedValue> created = new ArrayList<>();
                int dropped = 0;
                boolean stoppedEarly;
                // Replay queued comments while the same account stays signed in.
                try {
                    ArrayList<Draft> pending;
                    // The drafts are copied under the loader's lock, so the loop walks a fixed
                    // snapshot while entries are removed from the loader one by one.
                    synchronized (receiver3.avatarLoader) {
                        pending = new ArrayList<>(receiver3.avatarLoader.load(outboxKey, true));
                    }
                    stoppedEarly = false;
                    for (Draft task : pending) {
                        // A sign-out or account switch during replay ends the loop without setting
                        // stoppedEarly, and the remaining drafts stay queued.
                        if (!accountId.equals(receiver3.settingsStore.getSessionId())) {
                            break;
                        }
                        try {
                            // A parentCommentId of zero or below is sent as null, which makes it a
                            // top-level comment; clientRequestId is also the key used to remove
                            // the draft afterwards.
                            IndexedValue comment = receiver3.postRepository.createComment(
                                    task.postId,
                                    task.content,
                                    task.parentCommentId > 0 ? Integer.valueOf(task.parentCommentId) : null,
                                    task.clientRequestId,
                                    accountId
                            );
                            receiver3.avatarLoader.remove(outboxKey, task.clientRequestId);
                            created.add(comment);
                        } catch (Exception e) {
                            // An error not judged retryable discards the draft and moves on to the
                            // next one.
                            if (!CommentOutbox.isRetryable(e)) {
                                receiver3.avatarLoader.remove(outboxKey, task.clientRequestId);
                                dropped++;
                                continue;
                            }
                            // A retryable error records its message on the draft, with offline as
                            // the fallback text, and halts replay so later drafts keep their
                            // order; with three drafts and a retryable failure on the second,
                            // created holds one comment, dropped is 0 and the third is untouched.
                            receiver3.avatarLoader.recordFailure(outboxKey, task.clientRequestId, MainActivity.errorMessage(e, "offline"));
                            stoppedEarly = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A failure outside a single post, such as loading the snapshot, is logged and
                    // reported as an early stop with whatever was created so far.
                    Log.w("EchoMindNative", "Comment outbox replay failed", e);
                    stoppedEarly = true;
                }
                int createdCount = created.size();
                receiver3.runOnUiThread(new SyncStatusRunnable2(receiver3, accountId, created, outboxKey, createdCount, dropped, manualReplay, stoppedEarly));
                return;
            case 2:
                MainActivity receiver7 = (MainActivity) activity;
                ChatThreadState feedItem = (ChatThreadState) arg1;
                boolean enabled = flag;
                IconButton card = (IconButton) arg2;
                try {
                    // The target is the user id in the item's header, and enabled chooses follow
                    // or unfollow.
                    CountAndFlag result = receiver7.postRepository.setFollow(((UserHandle) feedItem.header).userId, enabled);
                    receiver7.runOnUiThread(new ActivityTask((Object) receiver7, (Object) result, (Object) feedItem, 14));
                } catch (Exception e) {
                    receiver7.runOnUiThread(new UiTask4(receiver7, card, feedItem, e, 10));
                }
                return;
            case 3:
                MainActivity receiver4 = (MainActivity) activity;
                String key = (String) arg1;
                boolean append = flag;
                NotificationPage page = (NotificationPage) arg2;
                List<ChatMessage3> items = page.notifications;
                ArrayList<ChatMessage3> chat = receiver4.groupMessages;
                ArrayList<ChatMessage3> mergedMessages;
                // A page for a group that is no longer active is ignored, so a slow response
                // cannot overwrite another group's messages.
                if (receiver4.activeGroup == null || !key.equals(receiver4.activeGroup.id)) {
                    return;
                }
                // Appending puts the page's messages before the current ones and skips any whose
                // nonzero messageId is already shown; with shown ids 5 and 6 and a page of 3, 4
                // and 5, the list becomes 3, 4, 5, 6.
                if (append) {
                    mergedMessages = new ArrayList<>();
                    for (ChatMessage3 item : items) {
                        boolean duplicate = false;
                        for (ChatMessage3 existing : chat) {
                            // A messageId of 0 never counts as a duplicate, so such messages are
                            // always kept.
                            if (item.messageId != 0 && item.messageId == existing.messageId) {
                                duplicate = true;
                                break;
                            }
                        }
                        if (!duplicate) {
                            mergedMessages.add(item);
                        }
                    }
                    mergedMessages.addAll(chat);
                    chat.clear();
                    chat.addAll(mergedMessages);
                } else {
                    mergedMessages = receiver4.buildFilteredThreads(key, items);
                    chat.clear();
                    chat.addAll(mergedMessages);
                }
                receiver4.groupHistoryHasMore = page.hasMore;
                // With no positive cursor on the page, the anchor falls back to
                // getMinPositiveValue.
                receiver4.anchorIndex = page.nextCursor > 0 ? page.nextCursor : receiver4.getMinPositiveValue();
                receiver4.groupReloadPending = false;
                if (receiver4.matchesThreadTarget(receiver4.followingCount)) {
                    receiver4.darkMode = false;
                }
                receiver4.groupStore.saveGroupMessages(key, chat);
                receiver4.loadThreadIfNeeded();
                receiver4.searchOlderHistory();
                return;
            case 4:
                MainActivity receiver5 = (MainActivity) activity;
                boolean replace = flag;
                arrayList = (ArrayList<NotificationModel>) arg1;
                NotificationPage page2 = (NotificationPage) arg2;
                ArrayList<NotificationModel> notifications = receiver5.notifications;
                receiver5.notificationsLoading = false;
                // A replace load empties the list first, so the merge below keeps only the
                // incoming notifications.
                if (replace) {
                    notifications.clear();
                }
                receiver5.socialRepository.getClass();
                // Keep the newest copy of each notification, keyed by id.
                LinkedHashMap<Integer, NotificationModel> notificationMap = new LinkedHashMap<>();
                if (notifications != null) {
                    for (NotificationModel notification : notifications) {
                        if (notification != null && notification.id > 0) {
                            notificationMap.put(notification.id, notification);
                        }
                    }
                }
                // Incoming entries are put after the existing ones: a known id keeps its old
                // position but takes the new object, and a new id goes to the end; existing 7 and
                // 5 with incoming 5 and 9 give 7, the new 5, then 9. Null entries and ids of zero
                // or below are dropped.
                for (NotificationModel notification : arrayList) {
                    if (notification != null && notification.id > 0) {
                        notificationMap.put(notification.id, notification);
                    }
                }
                merged = new ArrayList<>(notificationMap.values());
                notifications.clear();
                notifications.addAll(merged);
                receiver5.notificationsCursor = page2.nextCursor;
                receiver5.badgesEnabled = page2.hasMore;
                receiver5.socialRepository.saveNotifications(notifications, receiver5.notificationsCursor, receiver5.badgesEnabled);
                receiver5.renderNotifications();
                if (receiver5.noticeText != null) {
                    // localize receives three text variants; the non-empty message has {count}
                    // replaced by the size of the merged list.
                    receiver5.noticeText.setText(notifications.isEmpty()
                            ? receiver5.localize("No notifications yet", "\u6682\u65e0\u901a\u77e5", "\u901a\u77e5\u306f\u307e\u3060\u3042\u308a\u307e\u305b\u3093")
                            : receiver5.localize("Showing {count} notifications. Synced just now.", "\u6b63\u5728\u663e\u793a {count} \u6761\u901a\u77e5\u3002\u521a\u521a\u5df2\u540c\u6b65\u3002", "{count} \u4ef6\u306e\u901a\u77e5\u3092\u8868\u793a\u3057\u3066\u3044\u307e\u3059\u3002\u305f\u3063\u305f\u4eca\u540c\u671f\u3057\u307e\u3057\u305f\u3002").replace("{count}", String.valueOf(notifications.size())));
                }
                receiver5.refreshNotificationBadges(false);
                return;
            case 5:
                MainActivity receiver6 = (MainActivity) activity;
                GroupSummary summary = (GroupSummary) arg1;
                JoinRequest request = (JoinRequest) arg2;
                boolean approve = flag;
                try {
                    int status = receiver6.groupStore.moderateJoinRequest(request.id, summary.id, approve);
                    // The group profile is reloaded after the decision, so the UI task gets fresh
                    // data along with the status code from the moderation call.
                    GroupSummary refreshed = (GroupSummary) receiver6.groupStore.loadGroupProfile(summary.id).c;
                    receiver6.runOnUiThread(new UiTask2(receiver6, refreshed, approve, status));
                } catch (Exception e) {
                    Log.w("EchoMindNative", "Native group request moderation failed", e);
                    receiver6.runOnUiThread(new ErrorDispatchTask(receiver6, e, 11));
                }
                return;
            default:
                AgentActivity receiver2 = (AgentActivity) activity;
                AttachmentEntry entry = (AttachmentEntry) arg2;
                String sessionId = (String) arg1;
                boolean clearVisible = flag;
                // The attachment leaves pendingAttachments before any check, so it is cleared even
                // if the screen has moved on.
                receiver2.pendingAttachments.remove(entry.attachment.id);
                // The rest runs only for a live activity still showing this session with
                // attachment cards present; it may show status label 53, then resets state and
                // schedules a retry with no delay.
                if (!receiver2.destroyed && sessionId.equals(receiver2.conversationId) && !receiver2.attachmentCards.isEmpty()) {
                    if (clearVisible) {
                        receiver2.showStatus(receiver2.strings.getLabel(53), true);
                    }
                    receiver2.resetState();
                    receiver2.scheduleRetry(0L);
                }
                return;
        }
    }
}
