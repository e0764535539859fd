/*
 * Forwards a WebSocket bridge message to the owning activity's ResultListener. Kind 0 reports an
 * error, with a blank message replaced by "closed"; any other kind reports a warning. Nothing is
 * delivered when the client has no owner activity.
 */
package app.ui;

import android.app.Activity;

public final class BridgeCallbackRunnable implements Runnable {
    public final int kind;
    public final EchoMindSocketListener bridge;
    public final String message;

    public BridgeCallbackRunnable(EchoMindSocketListener bridge1, String message1, int kind1) {
        kind = kind1;
        bridge = bridge1;
        message = message1;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Activity activity = (Activity) ((WebSocketClient) bridge.owner).owner;
                // The owner activity is cast to ResultListener, so it has to implement that
                // interface or the cast throws.
                if (activity != null) {
                    ((ResultListener) activity).onError(message.trim().isEmpty() ? "closed" : message);
                }
                break;
            }
            default: {
                Activity activity = (Activity) ((WebSocketClient) bridge.owner).owner;
                if (activity != null) {
                    ((ResultListener) activity).onWarning(message);
                }
                break;
            }
        }
    }
}
