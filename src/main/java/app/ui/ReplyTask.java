/*
 * Runs one of two jobs, chosen by which constructor built it. The Draft constructor posts a reply
 * comment through postRepository and updates the outbox store held by avatarLoader, then hands the
 * result or error to a UI task through runOnUiThread. The other constructor applies a
 * reward-feedback response: after session and generation checks it validates the whole response
 * under a lock on the RewardPresentationState. It changes that state only when every check passes,
 * then persists the state's JSON and, if a reward was picked, shows the reward pill with a timed
 * dismissal. Shared fields carry different meanings per job.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.reward.RewardPresentationState;

import art.lazying.echomind.MainActivity;

import java.util.AbstractCollection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplyTask
implements Runnable {
    public final int kind;
    public final MainActivity activity;
    /**
     * In the reward job this holds the activity generation captured at construction, not a thread
     * id.
     */
    public final int threadId;
    /**
     * In the reward job this holds the user id that the response must match.
     */
    public final int commentId;
    public final String conversationKey;
    public final Object request;
    public final Object extra;
    public final String storeKey;

    /**
     * Builds the reply-post job (kind 1); extra holds the InputPanelState that goes to the UI
     * task.
     */
    public ReplyTask(MainActivity mainActivity, Draft pendingReply, String conversationKey, String storeKey, int threadId, InputPanelState commentHolder, int commentId) {
        this.kind = 1;
        this.activity = mainActivity;
        this.request = pendingReply;
        this.conversationKey = conversationKey;
        this.storeKey = storeKey;
        this.threadId = threadId;
        this.extra = commentHolder;
        this.commentId = commentId;
    }

    /**
     * Builds the reward job (kind 0); request holds the server response and extra the set of
     * pending "kind:id" keys.
     */
    public ReplyTask(MainActivity mainActivity, int threadId, int commentId, String conversationKey, JSONObject response, Set pendingKeys, String storeKey) {
        this.kind = 0;
        this.activity = mainActivity;
        this.threadId = threadId;
        this.commentId = commentId;
        this.conversationKey = conversationKey;
        this.request = response;
        this.extra = pendingKeys;
        this.storeKey = storeKey;
    }

    public final void run() {
        switch (this.kind) {
            default: {
                MainActivity activity = this.activity;
                Draft reply = (Draft) this.request;
                String clientId = reply.clientRequestId;
                String conversationKey = this.conversationKey;
                String storeKey = this.storeKey;
                int threadId = this.threadId;
                InputPanelState holder = (InputPanelState) this.extra;
                int commentId = this.commentId;
                Exception error;
                try {
                    // On success the entry keyed by storeKey and the client request id is removed,
                    // and the result is handed to the UI thread.
                    IndexedValue result = activity.postRepository.createComment(reply.postId, reply.content, reply.parentCommentId, clientId, conversationKey);
                    activity.avatarLoader.remove(storeKey, clientId);
                    activity.runOnUiThread(new MainActivityTask3(activity, conversationKey, result, threadId, holder, 6));
                    return;
                } catch (Exception e) {
                    error = e;
                }
                Log.w("EchoMindNative", "Reply create failed for comment=" + commentId, error);
                // A retryable error keeps the outbox entry with a failure message ("offline" as
                // fallback text). Any other error drops it, so that draft is not retried from the
                // store.
                boolean offline = CommentOutbox.isRetryable(error);
                if (offline) {
                    activity.avatarLoader.recordFailure(storeKey, clientId, MainActivity.errorMessage(error, "offline"));
                } else {
                    activity.avatarLoader.remove(storeKey, clientId);
                }
                activity.runOnUiThread(new UiUpdateTask(activity, conversationKey, holder, offline, storeKey, reply, error, 1));
                return;
            }
            case 0: {
                MainActivity activity = this.activity;
                String conversationKey = this.conversationKey;
                JSONObject response = (JSONObject) this.request;
                Set pendingKeys = (Set) this.extra;
                String storeKey = this.storeKey;
                // Runs only if the activity generation, user, session id and authState 3 still
                // match what the job was built for. loaded is cleared only after those four checks
                // pass.
                if (this.threadId != activity.destroyGeneration) return;
                if (activity.currentUserId != this.commentId) return;
                if (!conversationKey.equals(activity.settingsStore.getSessionId())) return;
                if (activity.authState != 3) return;
                activity.loaded = false;
                if (!activity.foregroundVisible) return;
                if (response == null) return;
                if (activity.authClient == null) return;
                // The JSON before any change is kept to tell whether anything changed and to
                // restore the state if saving fails.
                String before = activity.authClient.toJson();
                RewardPresentationState state = activity.authClient;
                LocalizedStrings reward = null;
                synchronized (state) {
                    apply: {
                        try {
                            // Every break out of apply comes before the first change to the state,
                            // so a response either applies in full or changes nothing. Pending
                            // keys are capped at 64.
                            if (!Boolean.TRUE.equals(response.opt("success")) || this.commentId <= 0 || pendingKeys == null
                                    || pendingKeys.size() > 64) {
                                break apply;
                            }
                            if (RewardPresentationState.asLong(response.opt("current_user_id")) != this.commentId) break apply;
                            String serverDay = RewardPresentationState.asString(response.opt("server_day_utc"));
                            if (!RewardPresentationState.isValidDate(serverDay)) break apply;
                            // A server day that sorts before the highest day already accepted is
                            // rejected, so an older response cannot roll the state back.
                            if (!((String) state.highestDay).isEmpty() && serverDay.compareTo((String) state.highestDay) < 0) break apply;
                            Object receiptsValue = response.opt("feedback_receipts");
                            // A non-array value throws, and the catch below ends apply the same
                            // way a break does.
                            if (!(receiptsValue instanceof JSONArray)) {
                                throw new IllegalArgumentException("Expected JSON array");
                            }
                            JSONArray receipts = (JSONArray) receiptsValue;
                            if (receipts.length() > 200) break apply;
                            // pending keys have the form "kind:messageId"
                            LinkedHashSet<String> confirmed = new LinkedHashSet<>();
                            for (String key : (Set<String>) pendingKeys) {
                                if (key == null) break apply;
                                // 58 is ':'. A separator at index 0 or missing rejects the whole
                                // response. Example: "x:42" splits into "x" and "42".
                                int separator = key.indexOf(58);
                                if (separator <= 0) break apply;
                                if (RewardPresentationState.buildReceiptKey(key.substring(0, separator), key.substring(separator + 1)) == null) break apply;
                                // Only keys the state still lists as pending count as confirmed;
                                // other well-formed keys are ignored.
                                if (((LinkedHashSet) state.pending).contains(key)) {
                                    confirmed.add(key);
                                }
                            }
                            LinkedHashSet<String> receiptIds = new LinkedHashSet<>();
                            LinkedHashSet<String> sourceKeys = new LinkedHashSet<>();
                            LinkedHashSet<String> todayReceipts = new LinkedHashSet<>();
                            LocalizedStrings candidate = null;
                            for (int index = 0; index < receipts.length(); index++) {
                                Object entry = receipts.opt(index);
                                if (!(entry instanceof JSONObject)) break apply;
                                JSONObject receipt = (JSONObject) entry;
                                // Each receipt must have exactly seven fields, version 1 and the
                                // expected asset string.
                                if (receipt.length() != 7) break apply;
                                if (RewardPresentationState.asLong(receipt.opt("version")) != 1L) break apply;
                                if (!"echomind.local-lac.v1".equals(RewardPresentationState.asString(receipt.opt("asset")))) break apply;
                                String receiptId = RewardPresentationState.asString(receipt.opt("receipt_id"));
                                String sourceKey = RewardPresentationState.buildReceiptKey(RewardPresentationState.asString(receipt.opt("source_kind")), RewardPresentationState.asString(receipt.opt("source_message_id")));
                                String awardedDay = RewardPresentationState.asString(receipt.opt("awarded_day_utc"));
                                long points = RewardPresentationState.asLong(receipt.opt("points"));
                                // A receipt needs a valid id, a source key, a day not after the
                                // server day, points from 1 to Integer.MAX_VALUE, and an id and
                                // source key not seen earlier in this response. Because the two
                                // add calls come last, they record values only after the other
                                // checks pass.
                                if (!(RewardPresentationState.isValidId(receiptId) && sourceKey != null
                                        && RewardPresentationState.isValidDate(awardedDay)
                                        && awardedDay.compareTo(serverDay) <= 0 && points >= 1L && points <= Integer.MAX_VALUE
                                        && receiptIds.add(receiptId) && sourceKeys.add(sourceKey))) {
                                    break apply;
                                }
                                // Only today's receipts for confirmed keys count. The first one
                                // becomes the reward if none was shown on this server day and its
                                // id is not in seenReceipts.
                                if (awardedDay.equals(serverDay) && confirmed.contains(sourceKey)) {
                                    todayReceipts.add(receiptId);
                                    if (candidate == null && !((String) state.lastDay).equals(serverDay)
                                            && !((LinkedHashSet) state.seenReceipts).contains(receiptId)) {
                                        // The earlier bound on points makes this int cast
                                        // lossless.
                                        candidate = new LocalizedStrings((int) points);
                                    }
                                }
                            }
                            ((LinkedHashSet) state.pending).removeAll(confirmed);
                            // Confirmed keys have just been removed from pending; the server day
                            // is now the highest accepted.
                            state.highestDay = serverDay;
                            for (String receiptId : todayReceipts) {
                                ((LinkedHashSet) state.seenReceipts).add(receiptId);
                                // Insertion order evicts the oldest ids first. Example: adding one
                                // id to 128 makes 129, and the first inserted is removed.
                                while (((LinkedHashSet) state.seenReceipts).size() > 128) {
                                    AbstractCollection seen = (LinkedHashSet) state.seenReceipts;
                                    seen.remove(seen.iterator().next());
                                }
                            }
                            // lastDay moves only when a reward was picked, so at most one reward
                            // is picked per server day.
                            if (candidate != null) {
                                state.lastDay = serverDay;
                            }
                            reward = candidate;
                        } catch (IllegalArgumentException ignored) {
                            // malformed reward data grants nothing
                        }
                    }
                }
                // Identical JSON means the response changed nothing, so there is no save, no pill
                // and no sendPendingSubscriptions call.
                String after = activity.authClient.toJson();
                if (before.equals(after)) return;
                // A failed save rebuilds the state from the earlier JSON, so memory matches
                // storage and no reward is shown.
                if (!activity.settingsStore.saveRewardFeedback(storeKey, after)) {
                    activity.authClient = new RewardPresentationState(before);
                    return;
                }
                if (reward != null) {
                    View rewardView = activity.rewardPill;
                    if (rewardView != null && activity.foregroundVisible) {
                        // The incremented counter is the generation that the delayed kind-5 task
                        // must still match when it runs.
                        int generation = ++activity.lastErrorCode;
                        rewardView.animate().cancel();
                        TextView rewardText = activity.rewardPill;
                        int points = reward.localeIndex;
                        rewardText.setText(activity.localize("+" + points + " EchoMind points", androidx.activity.SharedHelpers.wrapNumber(points, "+", " EchoMind \u79ef\u5206"), "EchoMind \u30dd\u30a4\u30f3\u30c8 +" + points));
                        activity.rewardPill.setVisibility(View.VISIBLE);
                        // Animation needs the preference (default true), API 26 or later and
                        // system animators enabled. The pill then fades from 0.7 to full opacity
                        // over 220 ms; otherwise it shows at full opacity at once.
                        boolean bl = ((SharedPreferences) activity.settingsStore.second).getBoolean("reward_animations_enabled", true);
                        bl = bl && Build.VERSION.SDK_INT >= 26 && ValueAnimator.areAnimatorsEnabled();
                        activity.rewardPill.setAlpha(bl ? 0.7f : 1.0f);
                        if (bl) {
                            activity.rewardPill.animate().alpha(1.0f).setDuration(220L).start();
                        }
                        // Dismissal is scheduled for 2500 ms later, tied to this generation.
                        activity.mainHandler.postDelayed(new MainActivityTask4(activity, generation, 5), 2500L);
                    }
                }
                // Reached after any saved state change, whether or not a reward was shown.
                activity.sendPendingSubscriptions();
                return;
            }
        }
    }
}
