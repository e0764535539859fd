/*
 * Runs for a chat socket listener to clear the chat connection state in the main activity after
 * the socket closes (mode 0) or fails (any other mode). Both branches reach the activity through
 * the listener's client owner and do nothing if it is null. Each settles a failed conversation
 * load as done, clears the socket fields and flags, and stops active voice listening with its own
 * message. Each then shows an error and schedules an offline reconnect.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

public final class ChatSocketStateRunnable implements Runnable {
    public final String reason;
    public final EchoMindSocketListener holder;
    public final int mode;

    public ChatSocketStateRunnable(EchoMindSocketListener eventHolder, String reason, int mode) {
        this.mode = mode;
        this.holder = eventHolder;
        this.reason = reason;
    }

    @Override
    public final void run() {
        MainActivity activity;
        int mode = this.mode;
        EchoMindSocketListener eventHolder = this.holder;
        switch (mode) {
            case 0:
                {
                    // The activity is two owner hops away, from the listener to the
                    // WebSocketClient to MainActivity; a null activity means there is nothing to
                    // update.
                    activity = (MainActivity) ((WebSocketClient) eventHolder.owner).owner;
                    if (activity == null) {
                        return;
                    }
                    String reason = this.reason;
                    // A blank or whitespace-only close reason is shown as "closed", so the message
                    // does not end with an empty reason.
                    if (reason.trim().isEmpty()) {
                        reason = "closed";
                    }
                    PendingResult chatTarget = activity.conversationLoad;
                    // A conversation load still marked failed is switched to done so it does not
                    // stay failed after the socket is gone.
                    if (chatTarget.failed) {
                        chatTarget.done = true;
                        chatTarget.failed = false;
                    }
                    activity.chatSocketConnected = false;
                    activity.chatSocket = null;
                    activity.chatConnected = false;
                    activity.hasError = false;
                    activity.awaitingConfirmation = false;
                    if (activity.voiceState.active) {
                        activity.stopChatRecording("Chat connection closed \u00b7 voice listening stopped.", false);
                    }
                    activity.showErrorMessage("Chat socket closed: ".concat(reason));
                    activity.scheduleOfflineReconnect();
                }
                return;
            default:
                {
                    activity = (MainActivity) ((WebSocketClient) eventHolder.owner).owner;
                    if (activity == null) {
                        return;
                    }
                    PendingResult chatTarget = activity.conversationLoad;
                    if (chatTarget.failed) {
                        chatTarget.done = true;
                        chatTarget.failed = false;
                    }
                    activity.chatSocketConnected = false;
                    activity.chatSocket = null;
                    activity.chatConnected = false;
                    activity.hasError = false;
                    activity.awaitingConfirmation = false;
                    if (activity.voiceState.active) {
                        activity.stopChatRecording("Chat connection failed \u00b7 voice listening stopped.", false);
                    }
                    // Unlike the close branch, the failure reason is appended as given, even when
                    // it is blank.
                    activity.showErrorMessage("Chat socket failed: " + this.reason);
                    activity.scheduleOfflineReconnect();
                }
                return;
        }
    }
}
