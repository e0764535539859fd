/*
 * Applies the outcome of a session load to the activity on the main thread. Loading and busy state
 * are cleared first in every case. A non-null result refreshes history source, items and rendered
 * messages, while a null result clears them. The error field then picks the branch: when it is
 * set, the item list is applied and the message is shown or the session reloaded; when it is null,
 * the input may get the title back and the exception is shown.
 */
package app.agent.ui;

import android.widget.TextView;

import art.lazying.echomind.agent.AgentActivity;

import java.util.ArrayList;

// Main-thread continuation of a session load: applies the loaded result and message list to the
// activity, or shows the load error when no message came back.
public final class SessionLoadRunnable implements Runnable {
    public final AgentActivity activity;
    public final ListResult result;
    public final String sessionId;
    public final ChatMessage error;
    public final ArrayList items;
    public final boolean reload;
    public final boolean switchToSession;
    public final String title;
    public final Exception exception;
    public SessionLoadRunnable(AgentActivity activity, ListResult result, String sessionId, ChatMessage error, ArrayList items, boolean reload, boolean switchToSession, String title, Exception exception) {
        this.activity = activity;
        this.result = result;
        this.sessionId = sessionId;
        this.error = error;
        this.items = items;
        this.reload = reload;
        this.switchToSession = switchToSession;
        this.title = title;
        this.exception = exception;
    }
    @Override
    public final void run() {
        AgentActivity act = this.activity;
        boolean destroyed = act.destroyed;
        // Once the activity is destroyed, nothing is touched, so a late load outcome is dropped.
        if(!destroyed) {
            act.finishLoading();
            act.setBusy(false);
            ListResult result = this.result;
            String sessionId = this.sessionId;
            if(result != null) {
                act.applyResult(sessionId, result);
                act.historySource = result.source;
                act.showItems(result.items);
                act.renderMessages(act.chatMessages, true);
                act.updateControls();
            }
            else {
                act.clearResults();
            }

            ChatMessage error = this.error;
            if(error != null) {
                ArrayList items = this.items;
                act.setMessages(items);
                boolean reload = this.reload;
                // Only a reload resets the sending state here. A plain load shows the message
                // against sessionId and leaves sending as it was.
                if(!reload) {
                    act.showSessionMessage(error, sessionId);
                }
                else {
                    act.setSending(false);
                    if(this.switchToSession) {
                        act.openSession(sessionId);
                    }
                }
            }
            else {
                TextView conversationInput = act.inputField;
                String title = this.title;
                // The title is restored only when the input is blank after trimming, so text typed
                // meanwhile is kept. For example, "  " gets the title, but "hi" stays.
                if(conversationInput.getText().toString().trim().isEmpty()) {
                    act.inputField.setText(title);
                }

                String fallbackMessage = act.strings.getLabel(96);
                Exception message = this.exception;
                // Label 96 is passed to describeError as the fallback text.
                act.showMessage(act.describeError(message, fallbackMessage));
                // With an empty sessionId, the sending state is not reset in this branch.
                if(!sessionId.isEmpty()) {
                    act.setSending(false);
                }
            }
        }
    }
}
