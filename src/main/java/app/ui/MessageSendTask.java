/*
 * One Runnable type does three jobs, chosen by mode, and carries their inputs in the generic arg
 * slots and text. Mode 0, built by the first constructor, sends a direct message, updates the
 * cached list and the message store, then posts a SendResultTask or a SendErrorTask to the UI
 * thread. Mode 1 re-enables six buttons and shows text in a status view. Other modes apply loaded
 * invitations to the activity and the panel if the request's session is still current. The casts
 * in run rely on each constructor call putting the right types in the right slots.
 */
package app.ui;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class MessageSendTask implements Runnable {
    public final int mode;
    /**
     * Holds the activity in modes 0 and 2 and the first button in mode 1; the type is
     * KeyEvent.Callback because both Activity and View implement it.
     */
    public final KeyEvent.Callback context;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;
    public final Object arg5;
    public final Object arg6;

    /**
     * The peer handle in mode 0, the status text in mode 1 and the assist-label message in other
     * modes.
     */
    public final String text;
    /**
     * Always gives mode 0. The slots do not follow parameter order: response goes to arg5 and
     * clientMessageId to arg4, which matches the reads in run.
     */
    public MessageSendTask(MainActivity activity, String peerHandle, ChatMessage response, String token,
            String body, String key, SenderInfo sender, String clientMessageId) {
        this.mode = 0;
        this.context = activity;
        this.text = peerHandle;
        this.arg5 = response;
        this.arg1 = token;
        this.arg2 = body;
        this.arg3 = key;
        this.arg6 = sender;
        this.arg4 = clientMessageId;
    }
    /**
     * General constructor: mode decides how run reads the slots, so the caller passes the types
     * that case casts to.
     */
    public MessageSendTask(KeyEvent.Callback callback, Object first, Object second, Object third,
            View fourth, TextView fifth, TextView sixth, String text, int mode) {
        this.mode = mode;
        this.context = callback;  this.arg1 = first;
        this.arg2 = second;       this.arg3 = third;
        this.arg4 = fourth;       this.arg5 = fifth;
        this.arg6 = sixth;        this.text = text;
    }

    @Override
    public void run() {
        final int op = mode;
        final String p = text;
        final Object o0 = arg6;
        final Object o1 = arg5;
        final Object o2 = arg4;
        final Object o3 = arg3;
        final Object o4 = arg2;
        final Object o5 = arg1;
        final KeyEvent.Callback ctx = context;
        switch (op) {
            case 0: {
                // Sends the direct message and records the outcome in the message store.
                MainActivity mainActivity = (MainActivity) ctx;
                ChatMessage replyTo = (ChatMessage) o1;
                String token = (String) o5;
                String body = (String) o4;
                String key = (String) o3;
                SenderInfo sender = (SenderInfo) o0;
                String clientMessageId = (String) o2;
                try {
                    // The send goes ahead only when the peer handle equals the current session id;
                    // otherwise nothing is sent and no result task is posted.
                    if (p.equals(mainActivity.settingsStore.getSessionId())) {
                        // The parent id is the quoted message's "id", or 0 when there is no reply,
                        // no quote or no id key.
                        int parentId = replyTo != null && replyTo.quote != null ? replyTo.quote.optInt("id", 0) : 0;
                        ChatMessage message = mainActivity.apiClient.sendDmText(parentId, token, body, key, p);
                        // A null sender is cached under id 0.
                        mainActivity.updateCachedList(sender != null ? sender.id : 0, message);
                        // The pending local copy, keyed by client message id and key, is removed
                        // only after sendDmText has returned a message.
                        mainActivity.messageStore.removeMessage(clientMessageId, key);
                        mainActivity.runOnUiThread(new SendResultTask(mainActivity, p, message, sender));
                    }
                } catch (Exception error) {
                    Log.w("EchoMindNative", "Native DM send fallback failed", error);
                    String statusText = MainActivity.errorMessage(error, "Send failed. Reconnect and retry.");
                    // Errors the outbox does not count as retryable get the prefix "Rejected: " in
                    // the stored status; retryable ones keep the plain message.
                    if (!MessageOutbox.isRetryable(error)) statusText = "Rejected: " + statusText;
                    mainActivity.messageStore.markFailed(clientMessageId, key, statusText);
                    mainActivity.runOnUiThread(new SendErrorTask(mainActivity, replyTo, error, 1));
                }
                break;
            }
            case 1: {
                // Re-enables the buttons and shows the status text.
                Button button1 = (Button) ctx;
                Button button2 = (Button) o5;
                Button button3 = (Button) o4;
                Button button4 = (Button) o3;
                Button button5 = (Button) o2;
                Button button6 = (Button) o1;
                TextView statusView = (TextView) o0;
                button1.setEnabled(true);
                button2.setEnabled(true);
                button3.setEnabled(true);
                button4.setEnabled(true);
                button5.setEnabled(true);
                button6.setEnabled(true);
                androidx.activity.SharedHelpers.setColoredText(statusView, p, 185, 28, 28);
                break;
            }
            default: {
                // Applies loaded invitations while the session is still current.
                MainActivity mainActivity = (MainActivity) ctx;
                StampedText req = (StampedText) o5;
                InvitationPage invite = (InvitationPage) o4;
                InviteCode code = (InviteCode) o3;
                LinearLayout panel = (LinearLayout) o2;
                TextView assistLabel = (TextView) o1;
                IconButton added = (IconButton) o0;
                String msg = p;
                // The stamp from when loading started is checked, so results from an older session
                // leave the cached friends and invite code untouched.
                if (mainActivity.isSessionCurrent(req)) {
                    mainActivity.cachedFriends = invite;
                    mainActivity.latestInviteCode = code;
                    // The profile is rebound only when its views exist.
                    if (mainActivity.profileViews != null) mainActivity.bindProfile(mainActivity.profileViews);
                    // The activity-level caches are updated even if the panel has since been
                    // detached; only rendering and the label text are skipped.
                    if (panel.isAttachedToWindow()) {
                        mainActivity.renderInvitations(panel, assistLabel, added);
                        assistLabel.setText(msg);
                    }
                }
                break;
            }
        }
    }
}
