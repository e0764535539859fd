/*
 * Runs one deferred job on the main activity, chosen by action, where target is a user, attachment
 * owner, session or invite identifier depending on the job. Actions 0 and 6 call the API or cache
 * directly and pass the outcome to runOnUiThread. Action 1 and the default branch both drop an
 * attachment receipt, clear the attachment caches and refresh; the default also resets the agent
 * attachments first. The other actions update transcription status, invitation state or a toast.
 * The second constructor always yields action 4.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.agent.ui.AttachmentCache;
import app.store.StoreRecord;
import art.lazying.echomind.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

/** Deferred actions run for the main activity, selected by {@code action}. */
public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String target;

    public MainActivityTask(int action, MainActivity activity, String target) {
        this.action = action;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void run() {
        // When target is null or blank no digest is taken, so the key removed is
        // "receipts.anonymous".
        String receipt = "anonymous";
        String trimmed = "";
        switch (action) {
            case 0: {
                try {
                    String result = activity.apiClient.sendFriendRequest(target);
                    activity.runOnUiThread(new MainResultTask(2, activity, target, result));
                } catch (Exception error) {
                    Log.w("EchoMindNative", "Native friend request failed", error);
                    activity.runOnUiThread(new ErrorDispatchTask(activity, error, 4));
                }
                return;
            }
            case 1: {
                SharedPreferences receipts = activity.getApplicationContext()
                        .getSharedPreferences("echomind_agent_attachment_receipts", Context.MODE_PRIVATE);
                StringBuilder key = new StringBuilder("receipts.");
                if (target != null) {
                    trimmed = target.trim();
                }
                // The receipt key is the hex of the first 12 bytes of the SHA-256 of the trimmed value.
                if (!trimmed.isEmpty()) {
                    try {
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(trimmed.getBytes(StandardCharsets.UTF_8));
                        StringBuilder hex = new StringBuilder(24);
                        for (int i = 0; i < 12; i++) {
                            hex.append(String.format("%02x", Byte.valueOf(digest[i])));
                        }
                        receipt = hex.toString();
                    } catch (Exception error) {
                        // If SHA-256 is unavailable, the key falls back to the hex of
                        // String.hashCode, at most 8 characters rather than 24.
                        receipt = Integer.toHexString(trimmed.hashCode());
                    }
                }
                // The receipt is removed before both cached tables are invalidated and the
                // attachments reloaded.
                receipts.edit().remove(key.append(receipt).toString()).apply();
                AttachmentCache.clear(activity, target);
                StoreRecord.invalidate(activity, "agent_attachments");
                StoreRecord.invalidate(activity, "agent_attachment_content");
                activity.refreshAttachments();
                return;
            }
            case 2: {
                // A failure is reported only while target is still the current session id, so a
                // late result from an older recording changes nothing.
                if (target.equals(activity.settingsStore.getSessionId())) {
                    activity.syncRecordControls();
                    activity.setStatusText2(activity.connecting
                            ? "Transcription failed. The draft is unchanged; record again or retry later."
                            : "On-device transcription could not finish and EchoMind speech fallback is offline.");
                }
                return;
            }
            case 3: {
                // The outgoing and incoming invites are checked separately. A matching outgoing
                // invite is ended with an "end" message, a matching incoming one is cleared, and
                // each shows its own timeout text.
                activity.inviteTimeout = null;
                if (target.equals(activity.outgoingInviteId)) {
                    activity.outgoingInviteId = "";
                    activity.sendLiveInvite("end", target);
                    activity.showLiveStatus(activity.localize("No answer. EchoTalk invitation timed out.",
                            "\u5bf9\u65b9\u672a\u63a5\u542c\uff0cEchoTalk \u9080\u8bf7\u5df2\u8d85\u65f6\u3002",
                            "\u5fdc\u7b54\u304c\u306a\u3044\u305f\u3081 EchoTalk \u306e\u62db\u5f85\u304c\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8\u3057\u307e\u3057\u305f\u3002"));
                }
                if (target.equals(activity.incomingInviteId)) {
                    activity.clearIncomingInvite();
                    activity.showLiveStatus(activity.localize("The EchoTalk invitation expired.", "EchoTalk \u9080\u8bf7\u5df2\u8fc7\u671f\u3002",
                            "EchoTalk \u306e\u62db\u5f85\u306e\u6709\u52b9\u671f\u9650\u304c\u5207\u308c\u307e\u3057\u305f\u3002"));
                }
                // Redraws tab 4 when the screen is in mode 4 showing a thread, so the expired
                // invite drops off the visible page.
                if (activity.screenMode == 4 && "thread".equals(activity.dmThreadKind)) {
                    activity.showTab(4);
                }
                return;
            }
            case 4: {
                // The request receives an ActivityActionTask with action 4 and a MainActivityTask
                // with action 8, which sends a decline for this invite.
                activity.requestAudioPermission(true, new ActivityActionTask(activity, 4, target), new MainActivityTask(8, activity, target));
                return;
            }
            case 5: {
                activity.sendLiveInvite("decline", target);
                return;
            }
            case 6: {
                try {
                    ArrayList users = activity.cacheHandler.loadBlockedUsers();
                    activity.runOnUiThread(new ActivityTask((Object) activity, (Object) target, (Object) users, 25));
                } catch (Exception error) {
                    Log.w("EchoMindNative", "Blocked users refresh failed", error);
                    activity.runOnUiThread(new ErrorStatusRunnable(activity, target, error, 1));
                }
                return;
            }
            case 7: {
                // Target is appended directly after the period, with no separator.
                activity.showToast("Remote test queued." + target);
                return;
            }
            case 8: {
                activity.sendLiveInvite("decline", target);
                return;
            }
            // Reached by action 9 and above as well as the values not listed; this differs from
            // action 1 only in the resetAgentAttachments call before the refresh.
            default: {
                SharedPreferences receipts = activity.getApplicationContext()
                        .getSharedPreferences("echomind_agent_attachment_receipts", Context.MODE_PRIVATE);
                StringBuilder key = new StringBuilder("receipts.");
                if (target != null) {
                    trimmed = target.trim();
                }
                // The receipt key is the hex of the first 12 bytes of the SHA-256 of the trimmed value.
                if (!trimmed.isEmpty()) {
                    try {
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(trimmed.getBytes(StandardCharsets.UTF_8));
                        StringBuilder hex = new StringBuilder(24);
                        for (int i = 0; i < 12; i++) {
                            hex.append(String.format("%02x", Byte.valueOf(digest[i])));
                        }
                        receipt = hex.toString();
                    } catch (Exception error) {
                        receipt = Integer.toHexString(trimmed.hashCode());
                    }
                }
                receipts.edit().remove(key.append(receipt).toString()).apply();
                AttachmentCache.clear(activity, target);
                StoreRecord.invalidate(activity, "agent_attachments");
                StoreRecord.invalidate(activity, "agent_attachment_content");
                activity.resetAgentAttachments();
                activity.refreshAttachments();
                return;
            }
        }
    }

    /**
     * Label is not stored; this constructor always creates action 4.
     */
    public MainActivityTask(MainActivity activity, String label, String target) {
        this.action = 4;
        this.activity = activity;
        this.target = target;
    }
}
