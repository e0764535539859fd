package app.agent.ui;

import android.view.inputmethod.InputMethodManager;

import art.lazying.echomind.agent.AgentActivity;

/**
 * Posted to the message field once it has focus (kind 1): opens the soft keyboard for it.
 */
public final class PendingAction implements Runnable {
    public final AgentActivity activity;
    public final int kind;

    public PendingAction(AgentActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService("input_method");
        if (keyboard != null && !activity.destroyed) keyboard.showSoftInput(activity.inputField, 0);
    }
}
