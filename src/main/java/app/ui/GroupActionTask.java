/*
 * Runnable with two jobs, chosen by kind and set by the constructor used. Kind 0 sends a group
 * message over REST, refreshes the thread cache, clears the local outbox entry and posts a UI
 * update; on failure it marks the entry failed instead. Kind 1 applies a group join result to the
 * open dialog: it either opens the group thread or shows a pending state. Both constructors store
 * their arguments in the same untyped value slots, and run casts them back by position.
 */
package app.ui;

import android.app.Dialog;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class GroupActionTask implements Runnable {
    private final MainActivity activity;
    private final Object value1;
    private final Object value2;
    private final Object value3;
    private final Object value4;
    private final Object value5;
    private final Object value6;
    private final int mode;
    /** Selects which action this runnable performs. */
    private final int kind;

    /**
     * Kind 0 constructor. The slots hold the session key, text, send id, stamp key, group and
     * displayed message.
     */
    public GroupActionTask(MainActivity a, String sessionKey, GroupSummary g, String text, int mode, String clientSendId, String stampKey, ChatMessage3 m) {
        this.kind = 0;
        this.activity = a;
        this.value1 = sessionKey;
        this.value5 = g;
        this.value2 = text;
        this.mode = mode;
        this.value3 = clientSendId;
        this.value4 = stampKey;
        this.value6 = m;
    }

    /**
     * Kind 1 constructor. Here mode carries the cache version later passed to openGroupThread.
     */
    public GroupActionTask(MainActivity a, StampedText stamp, PendingResult message, com.google.android.gms.internal.play_billing.u1_2 listener, DeepLink record, int cacheVersion, Button button, TextView status) {
        this.kind = 1;
        this.activity = a;
        this.value1 = stamp;
        this.value2 = message;
        this.value3 = listener;
        this.value4 = record;
        this.mode = cacheVersion;
        this.value5 = button;
        this.value6 = status;
    }

    @Override
    public void run() {
        final GroupActionTask self = this;
        switch (this.kind) {
            case 0: {
                final MainActivity activity = self.activity;
                final String sessionKey = (String) self.value1;
                final GroupSummary group = (GroupSummary) self.value5;
                final String text = (String) self.value2;
                final int mode = self.mode;
                final String clientSendId = (String) self.value3;
                final String stampKey = (String) self.value4;
                final ChatMessage3 shown = (ChatMessage3) self.value6;
                try {
                    // If the session changed after this task was queued, it stops without sending
                    // or touching the outbox.
                    if (!sessionKey.equals(activity.settingsStore.getSessionId())) return;
                    // Blocking send. Every UI change after it goes through runOnUiThread.
                    ChatMessage3 sent = activity.groupStore.sendGroupMessage(mode, group.id, text,
                            clientSendId, sessionKey);
                    activity.updateThreadCache(sent, group.id);
                    // The local copy is removed only after the server copy is in the thread cache,
                    // and both outbox calls use the same stamp key and send id pair.
                    activity.messageStore.removeMessage(stampKey, clientSendId);
                    activity.runOnUiThread(new UiTask4(activity, sessionKey, group, sent, 6));
                } catch (Exception error) {
                    Log.w("EchoMindNative", "Native group REST send failed", error);
                    String message = MainActivity.groupErrorMessage(error, "Group send stayed local.");
                    // Retryable errors keep the plain message; any other error is stored as
                    // "Rejected: " plus the message.
                    activity.messageStore.markFailed(stampKey, clientSendId,
                            MessageOutbox.isRetryable(error) ? message : "Rejected: " + message);
                    activity.runOnUiThread(new ActivityTask((Object) activity, (Object) group, (Object) shown, 8));
                }
                break;
            }
            default: {
                final MainActivity a = self.activity;
                final StampedText stamp = (StampedText)self.value1;
                final PendingResult message=(PendingResult)self.value2;
                // The group is read from field c of the third slot's object.
                final GroupSummary group=(GroupSummary)((com.google.android.gms.internal.play_billing.u1_2)self.value3).c;
                final DeepLink record=(DeepLink)self.value4;
                final Button button=(Button)self.value5;
                final TextView status=(TextView)self.value6;
                // A result for an old session, or one arriving after the dialog closed, changes
                // nothing.
                if(!a.isSessionCurrent(stamp))break;
                Dialog dialog=a.dialog;
                if(dialog==null||!dialog.isShowing())break;
                // The request counts as joined when done is set or the value is "member" or
                // "approved". The dialog then closes, the group is stored, tab 5 is shown and its
                // thread opens.
                if(message.done||"member".equals(message.value)||"approved".equals(message.value)){a.dialog.dismiss();a.upsertAccount(group);a.showTab(5);a.openGroupThread(group,record,self.mode);}
                else{button.setText("Request Pending");button.setEnabled(false);button.setContentDescription("Group join request pending");status.setText(message.failed?"Your existing request is still waiting for an admin.":"Request sent. A group admin will review it.");status.setContentDescription("Group admission status: request pending");}
                break;
            }
        }

    }
}
