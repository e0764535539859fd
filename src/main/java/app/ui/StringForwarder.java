/*
 * Passes a reaction string for its target message to MainActivity.syncGroupReaction, acting as a
 * TextSink callback.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

public final class StringForwarder implements TextSink {
    public final int mode;
    public final MainActivity activity;
    public final ChatMessage3 target;

    public StringForwarder(MainActivity activity, ChatMessage3 target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void accept(String reaction) {
        // Both branches make the same call with the same arguments, so the mode does not change
        // the result.
        if (this.mode != 0) {
            this.activity.syncGroupReaction(this.target, reaction);
            return;
        }
        this.activity.syncGroupReaction(this.target, reaction);
    }
}
