package app.ui;

import art.lazying.echomind.MainActivity;

/** Asks which language to hear before an incoming EchoTalk invitation is accepted; cancel declines. */
public final class ActivityActionTask implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final String inviteId;

    public ActivityActionTask(MainActivity activity, int kind, String inviteId) {
        this.activity = activity;
        this.kind = kind;
        this.inviteId = inviteId;
    }

    @Override
    public final void run() {
        activity.showHearLanguageDialog(true, new ActionDispatcher(activity, kind, inviteId), new MainActivityTask(5, activity, inviteId));
    }
}
