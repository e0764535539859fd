/*
 * Editor action listener for three message inputs. The mode picks the payload type and the send
 * call: 0 treats payload as a ChatRef and calls sendAs with its id, 1 sends to a GroupSummary, and
 * every other mode sends to a SenderInfo.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

/** Submits a dialog when the keyboard's send action is pressed. */
public final class SubmitActionListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public SubmitActionListener(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    /**
     * payload must match the mode's type, or the cast throws ClassCastException when a key action
     * arrives.
     */
    @Override public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (mode) {
            case 0:
                return onSendAs((ChatRef) payload, actionId);
            case 1:
                return onGroupOwner((GroupSummary) payload, actionId);
            default:
                return onDirectOwner((SenderInfo) payload, actionId);
        }
    }

    private boolean onSendAs(ChatRef chatRef, int actionId) {
        // Only IME_ACTION_SEND is consumed; other actions return false, so the system handles
        // them, for example by moving focus.
        if (actionId != android.view.inputmethod.EditorInfo.IME_ACTION_SEND) {
            return false;
        }
        activity.sendAs(chatRef.id);
        return true;
    }

    private boolean onGroupOwner(GroupSummary summary, int actionId) {
        if (actionId != android.view.inputmethod.EditorInfo.IME_ACTION_SEND) {
            return false;
        }
        activity.sendGroupMessage(summary);
        return true;
    }

    private boolean onDirectOwner(SenderInfo senderInfo, int actionId) {
        if (actionId != android.view.inputmethod.EditorInfo.IME_ACTION_SEND) {
            return false;
        }
        activity.sendDmMessage(senderInfo);
        return true;
    }
}
