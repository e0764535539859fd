/*
 * Reports a voice message that failed to send, with kind set by the constructor: 0 from the
 * six-argument form, 1 from the four-argument form. Both kinds act only when isOwnMessage accepts
 * the message. They then store the payload marked as failed, refresh the people shown for the
 * message and pass an error text to notifyIfPermitted. The kinds differ only in the fallback text
 * given to errorMessage.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import java.io.File;

public final class VoiceFailureTask implements Runnable {
    public final int kind;
    public final Exception error;
    public final ChatMessage payload;
    public final SignInState message;
    public final MainActivity activity;

    public VoiceFailureTask(MainActivity activity, SignInState message, ChatMessage payload, Exception error) {
        this.kind = 1;
        this.activity = activity;
        this.message = message;
        this.payload = payload;
        this.error = error;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            // Kind 0's fallback mentions high-quality transcription; kind 1's only says the voice
            // stays local.
            if (activity.isOwnMessage(message)) {
                activity.updatePostCache(ChatMessage.markFailed(payload), message);
                activity.showPeopleFor(message);
                activity.notifyIfPermitted(message, MainActivity.errorMessage(error, "High-quality transcription could not finish. Voice remains in the local outbox; tap Retry send."));
            }
            return;
        }
        if (activity.isOwnMessage(message)) {
            activity.updatePostCache(ChatMessage.markFailed(payload), message);
            activity.showPeopleFor(message);
            activity.notifyIfPermitted(message, MainActivity.errorMessage(error, "Voice remains local. Tap Retry send."));
        }
    }

    /**
     * The audio and file arguments are not stored; only kind 0 tells this form apart.
     */
    public VoiceFailureTask(MainActivity activity, SignInState message, ChatMessage payload, String audio, File file, Exception error) {
        this.kind = 0;
        this.activity = activity;
        this.message = message;
        this.payload = payload;
        this.error = error;
    }
}
