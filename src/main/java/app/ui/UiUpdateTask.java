/*
 * Runnable that applies the result of a background operation to the UI. kind chooses the branch
 * and how the generic fields are read. Kinds 0 and 1 re-enable a comment or reply input after
 * sending, but only if the session id is unchanged. They then show an offline queue count or
 * restore the draft with an error message. Kind 2 reverts an agent dialog switch after a failure,
 * and kind 3 recomputes whether a create button is enabled. The first constructor serves kinds 0
 * and 1 through its scope argument, and the other two fix kinds 2 and 3.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.agent.ui.RequestsPanel;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

import java.io.Serializable;

@SuppressWarnings("this-escape")
public final class UiUpdateTask implements Runnable {
        /**
         * Selects the branch in run; the untyped fields below are cast back differently for each
         * kind.
         */
        public final int kind;
        public final Object target;
        public final Object key;
        public final Object data;
        /**
         * Offline flag for kinds 0, 1 and 3; for kind 2 it holds the switch state to restore.
         */
        public final boolean offline;
        public final Serializable text;
        public final Object draft;
        public final Serializable error;

        public UiUpdateTask(MainActivity activity, String sessionId, Object panel, boolean offline, String conversationId, Draft draft, Exception error, int scope) {
            this.kind = scope;
            this.target = activity;
            this.key = sessionId;
            this.data = panel;
            this.offline = offline;
            this.text = conversationId;
            this.draft = draft;
            this.error = error;
        }

        @Override
        public final void run() {
            switch (this.kind) {
            case 0: {
                MainActivity containingActivity = (MainActivity)target;
                String sessionKey = (String)key;
                CommentPanel panel = (CommentPanel)data;
                String activityText = (String)text;
                Draft currentDraft = (Draft)draft;
                Exception exception = (Exception)error;
                
                // Only update if the user is still on the same session
                if (sessionKey.equals(containingActivity.settingsStore.getSessionId())) {
                    panel.input.setEnabled(true);
                    panel.sendButton.setText("Send");
                    panel.sendButton.setEnabled(true);
                    // offline means the comment was queued locally, and countQueued reports how
                    // many are waiting for the id in text. A count of 1 prints comment, and 2
                    // prints comments.
                    if (offline) {
                        int queued = containingActivity.avatarLoader.countQueued(activityText);
                        panel.statusText.setText("Saved offline. " + queued + " comment" + (queued == 1 ? "" : "s") + " waiting to sync.");
                    } else {
                        // The draft is restored only into an empty input, so text typed since
                        // sending is kept.
                        if (MainActivity.textOf(panel.input).isEmpty()) {
                            panel.input.setText(currentDraft.content);
                        }
                        panel.statusText.setText(MainActivity.errorMessage(exception, "The server rejected this comment. The draft was restored."));
                    }
                }
                
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity)target;
                String expectedSessionId = (String)key;
                InputPanelState sharePanelState = (InputPanelState)data;
                String sharedText = (String)text;
                Draft draftToRestore = (Draft)draft;
                Exception error = (Exception)this.error;
                
                // Besides the session check, the bubble must still be attached before its views
                // are touched.
                if (expectedSessionId.equals(activity.settingsStore.getSessionId()) && MainActivity.isBubbleAttached(sharePanelState)) {
                    sharePanelState.listening = false;
                    sharePanelState.inputField.setEnabled(true);
                    sharePanelState.sendButton.setEnabled(true);
                    sharePanelState.cancelButton.setEnabled(true);
                    sharePanelState.sendButton.setText("Send");
                    if (offline) {
                        int queued = activity.avatarLoader.countQueued(sharedText);
                        sharePanelState.counterText.setText("Saved offline. " + queued + " comment" + (queued == 1 ? "" : "s") + " waiting to sync.");
                        // The footer is hidden only in the offline case, while the counter is made
                        // visible in both cases.
                        sharePanelState.footer.setVisibility(View.GONE);
                    } else {
                        if (MainActivity.textOf(sharePanelState.inputField).isEmpty()) {
                            sharePanelState.inputField.setText(draftToRestore.content);
                        }
                        sharePanelState.counterText.setText(MainActivity.errorMessage(error, "The server rejected this reply. The draft was restored."));
                    }
                    sharePanelState.counterText.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 2: {
                final AgentActivity agentActivity = (AgentActivity)target;
                final AlertDialog dialog = (AlertDialog)key;
                final boolean[] internalChange = (boolean[])text;
                final Switch toggle = (Switch)data;
                final TextView statusView = (TextView)draft;
                final Exception failure = (Exception)error;
                // Nothing happens once the activity is destroyed or the dialog is no longer
                // showing.
                if (!agentActivity.destroyed && dialog.isShowing()) {
                    // internalChange[0] is true only while setChecked runs, marking that switch
                    // change as made by this task for any code reading the shared array.
                    internalChange[0] = true;
                    toggle.setChecked(offline);
                    internalChange[0] = false;
                    toggle.setEnabled(true);
                    statusView.setText(agentActivity.describeError(failure, agentActivity.strings.getLabel(26)));
                    statusView.setTextColor(AgentActivity.dangerColor);
                }
                break;
            }
            default: {
                final RequestsPanel requestsPanel = (RequestsPanel)target;
                final EditText input = (EditText)data;
                // key, text and error carry the session id, external text and group id here, as
                // the third constructor stores them.
                final View createButton = (Button)draft;
                final String currentSessionId = (String)key;
                final String externalText = (String)text;
                final String groupId = (String)error;
                final String inputText = androidx.activity.SharedHelpers.trimmedText(input);
                // The button is enabled only when the panel still matches the session and the
                // organization-name check passes with the offline flag.
                createButton.setEnabled(requestsPanel.isCurrentSession(currentSessionId, externalText) && RequestsPanel.checkOrganizationName(groupId, inputText, this.offline));
                break;
            }
            }
        }

        /**
         * Builds a kind 2 task; checked is stored as offline and is the value the switch is set
         * back to.
         */
        public UiUpdateTask(AgentActivity activity, AlertDialog dialog, boolean[] internalChange, Switch toggle, boolean checked, TextView statusView, Exception error) {
            this.kind = 2;
            this.target = activity;
            this.key = dialog;
            this.text = internalChange;
            this.data = toggle;
            this.offline = checked;
            this.draft = statusView;
            this.error = error;
        }

        /**
         * Builds a kind 3 task, storing groupId in the error field, which run reads back as a
         * String.
         */
        public UiUpdateTask(RequestsPanel panel, EditText input, Button createButton, String sessionId, String externalText, String groupId, boolean offline) {
            this.kind = 3;
            this.target = panel;
            this.data = input;
            this.draft = createButton;
            this.key = sessionId;
            this.text = externalText;
            this.error = groupId;
            this.offline = offline;
        }
    }
