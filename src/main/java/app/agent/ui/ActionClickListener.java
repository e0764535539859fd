/*
 * Handles dialog clicks for the agent screen, and the action number given at construction picks
 * the behavior. Action 0 cancels active work and gathers every attachment. If there are none, it
 * closes the screen; otherwise it hands them to a DispatchTask on the activity's executor while
 * the screen is marked as exiting. Action 1 turns the picker's list position into a media pick.
 * Any other action starts a MessageTask for the open conversation.
 */
package app.agent.ui;

import android.content.DialogInterface;

import art.lazying.echomind.agent.AgentActivity;

import app.ui.DispatchTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AgentActivity activity;

    public ActionClickListener(AgentActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                AgentActivity activityFinal = this.activity;
                activityFinal.cancelActiveWork();
                // Works on a copy, so the card and pending attachments added below leave the
                // activity's own list unchanged.
                ArrayList<Attachment> serverAttachments = new ArrayList<>(activityFinal.serverAttachments);
                // Cards are keyed by attachment id, and put overwrites, so with duplicate ids the
                // later card is kept.
                HashMap<String, AttachmentEntry> retryCards = new HashMap<>();
                for (AttachmentEntry retry : activityFinal.attachmentCards) {
                    retryCards.put(retry.attachment.id, retry);
                }
                for (AttachmentEntry removed : activityFinal.attachmentCards) {
                    serverAttachments.add(removed.attachment);
                }
                String threadId = activityFinal.conversationId;
                // Holds the ids already gathered. A pending file is added only when its label id
                // is new, because HashSet.add returns false for a repeat. Null entries and files
                // without a sender attachment are skipped.
                HashSet<String> seen = new HashSet<>();
                for (Attachment existing : serverAttachments) {
                    if (existing != null) {
                        seen.add(existing.id);
                    }
                }
                for (AgentMessage local : activityFinal.pendingFiles) {
                    if (local != null && local.senderLabel != null && local.senderLabel.sender != null
                        && seen.add(local.senderLabel.getLabel())) {
                        serverAttachments.add(local.senderLabel.sender);
                    }
                }
                // With nothing to send the keyboard is hidden and the screen finishes. Otherwise
                // the exiting flag, a status line and the input lock are set before the
                // DispatchTask is queued.
                if (serverAttachments.isEmpty()) {
                    activityFinal.hideKeyboard();
                    activityFinal.finish();
                    return;
                }
                activityFinal.setExiting(true);
                activityFinal.showStatus(activityFinal.strings.getLabel(56), false);
                activityFinal.lockInput();
                activityFinal.executor.execute(
                    new DispatchTask(
                        activityFinal,
                        serverAttachments,
                        threadId,
                        retryCards,
                        7
                    )
                );
                break;
            }
            case 1: {
                AgentActivity activityFinal = this.activity;
                // List position 0 calls pickMedia(true) and position 1 calls pickMedia(false); any
                // other position does nothing.
                if (which == 0) {
                    activityFinal.pickMedia(true);
                } else if (which == 1) {
                    activityFinal.pickMedia(false);
                }
                break;
            }
            default: {
                AgentActivity activityFinal = this.activity;
                // The state may have changed while the confirm dialog was open, so the checks run
                // again here. The send needs the screen idle, a conversation open and no
                // attachments held. sendGeneration is bumped before busy is set.
                if (!activityFinal.busy && !activityFinal.conversationId.isEmpty() && activityFinal.attachmentCount() <= 0) {
                    activityFinal.hideKeyboard();
                    final String id = activityFinal.conversationId;
                    activityFinal.sendGeneration++;
                    activityFinal.setBusy(true);
                    activityFinal.executor.execute(new MessageTask(activityFinal, id, 4));
                }
                break;
            }
        }
    }
}
