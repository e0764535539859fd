/*
 * Forwards a string result to syncReaction for the stored message; both branches of the kind
 * switch make the same call, so kind does not change the outcome.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

public final class MainResultCallback implements StringCallback {
    public final int kind;
    public final MainActivity activity;
    public final ChatMessage item;

    public MainResultCallback(MainActivity receiver, ChatMessage message, int kind) {
        this.kind = kind;
        this.activity = receiver;
        this.item = message;
    }

    @Override
    public final void accept(String value) {
        int i = kind;
        MainActivity receiver = activity;
        ChatMessage message = item;
        switch (i) {
            case 0:
                receiver.syncReaction(message, value);
                return;
            default:
                receiver.syncReaction(message, value);
                return;
        }
    }
}
