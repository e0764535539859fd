/*
 * When run, calls dropDirectMessage on the activity with the stored message and text; kind is
 * switched on, but both branches do the same thing.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

public final class MainRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ChatMessage item;
    public final String text;

    public MainRunnable(MainActivity receiver, ChatMessage message, String text, int kind) {
        this.kind = kind;
        this.activity = receiver;
        this.item = message;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.dropDirectMessage(item, text);
                break;
            default:
                activity.dropDirectMessage(item, text);
                break;
        }
    }
}
