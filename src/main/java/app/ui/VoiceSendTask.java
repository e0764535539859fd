/*
 * Runnable for one step of a DM voice message, bound to a SignInState and a ChatMessage draft and
 * chosen by mode. Mode 0 makes the final send and posts success or failure to the UI thread. Mode
 * 1 cancels the draft and notifies. Other modes mark the draft cancel-pending, refresh the people
 * view and tell the user. Every branch first checks isOwnMessage and returns silently when it is
 * false.
 */
package app.ui;

import android.util.Log;

import art.lazying.echomind.MainActivity;

import org.json.JSONObject;

public final class VoiceSendTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final SignInState message;
    public final ChatMessage draft;

    public VoiceSendTask(MainActivity mainActivity, SignInState signInState, ChatMessage chatMessage, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.message = signInState;
        this.draft = chatMessage;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        ChatMessage chatMessage = this.draft;
        SignInState signInState = this.message;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                MainActivity mainActivity2 = this.activity;
                SignInState signInState2 = this.message;
                ChatMessage chatMessage2 = this.draft;
                // The draft's metadata supplies the upload token and language. A missing key gives
                // an empty token or "auto".
                JSONObject jSONObject = chatMessage2.metadata;
                try {
                    if (mainActivity2.isOwnMessage(signInState2)) {
                        // The state's label is passed first and its handle last, around the token,
                        // content, language and the draft's client message id.
                        ChatMessage sent = mainActivity2.apiClient.sendDmVoice(signInState2.label, jSONObject.optString("upload_token", ""), chatMessage2.content, jSONObject.optString("language", "auto"), chatMessage2.getClientMessageId(), signInState2.handle);
                        // Both the returned message and the original draft go to UiTask4 with tag
                        // 11.
                        mainActivity2.runOnUiThread(new UiTask4(mainActivity2, signInState2, sent, chatMessage2, 11));
                        return;
                    }
                    return;
                } catch (Exception e) {
                    // Any exception, including one from isOwnMessage, is logged and passed to
                    // VoiceFailureTask with the draft.
                    Log.w("EchoMindNative", "DM voice final send failed", e);
                    mainActivity2.runOnUiThread(new VoiceFailureTask(mainActivity2, signInState2, chatMessage2, e));
                    return;
                }
            case 1:
                if (!mainActivity.isOwnMessage(signInState)) {
                    return;
                }
                mainActivity.cancelDmMessage(chatMessage, signInState);
                mainActivity.notifyIfPermitted(signInState, "Voice message cancelled.");
                return;
            default:
                if (!mainActivity.isOwnMessage(signInState)) {
                    return;
                }
                // The draft is stored in its cancel-pending form through updatePostCache before
                // showPeopleFor redraws, and then the user is prompted to retry the cancel.
                mainActivity.updatePostCache(MainActivity.markCancelPending(chatMessage), signInState);
                mainActivity.showPeopleFor(signInState);
                mainActivity.notifyIfPermitted(signInState, "Cancellation could not be confirmed. Voice remains safe locally; tap Retry cancel.");
                return;
        }
    }
}
