/*
 * Runs on a send failure. It puts back the given message through replaceReaction, then shows an
 * error status whose fallback text depends on kind.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

public final class SendErrorTask implements Runnable {
    private final MainActivity activity;
    private final ChatMessage item;
    private final Exception error;
    /** Selects which failure message is shown. */
    private final int kind;

    public SendErrorTask(MainActivity a, ChatMessage m, Exception failure, int kind) {
                this.kind = kind;this.activity=a; this.item=m; this.error=failure;     }
    @Override public void run() {
        final SendErrorTask self = this;switch (this.kind) {
            // Kind 0 is for images and says the image is still queued; any other kind gets the
            // generic reconnect text.
            case 0: self.activity.replaceReaction(self.item);
        self.activity.setStatusText(MainActivity.errorMessage(self.error, "Image remains queued locally. Tap Retry send."));
                break;
            default: self.activity.replaceReaction(self.item);
        self.activity.setStatusText(MainActivity.errorMessage(self.error, "Send failed. Reconnect and retry."));
                break;
    }
    }
}
