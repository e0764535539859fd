/*
 * Routes clicks on the agent screen's controls, and the action number given at construction
 * chooses what happens. Some cases just reload, refresh, open the menu, start a new thread or go
 * back to the main activity. Others first check the activity's busy, uploading and recording state
 * and its attachment count. Case 4 sends either a text response to the selected request in the
 * requests panel or a new chat message with its attachments, and the work goes to tasks on the
 * activity's executor. Case 6 builds a thread settings dialog, and the choices from the case 2 and
 * case 9 dialogs come back through ActionClickListener.
 */
package app.agent.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

import androidx.activity.SharedHelpers;
import androidx.activity.result.d_2;

import app.ui.AgentRunTask;
import app.ui.DialogShowListener2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgentActionListener implements View.OnClickListener {
    public final int action;
    public final AgentActivity activity;

    public AgentActionListener(AgentActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AgentActivity activity = this.activity;
        switch (action) {
            case 0:
                // When a conversation is already loaded it is reloaded from the current id with
                // the flag false; otherwise the thread list is loaded.
                if (activity.threadLoaded) {
                    activity.loadConversation(activity.conversationId, false);
                } else {
                    activity.loadThreadList();
                }
                return;
            case 1:
                // Refreshes only when idle and the signed-in user id is non-empty; an empty id
                // skips the refresh.
                if (!activity.busy && !activity.apiClient.getSignedInUserId().isEmpty()) {
                    activity.refreshThreads(true);
                }
                return;
            case 2:
                // The picker opens only when idle, not uploading or recording, attaching is
                // allowed and fewer than 4 attachments are held. With 3 held it opens; with 4 it
                // does not. ActionClickListener action 1 handles the chosen item by its list
                // position.
                if (!activity.busy && !activity.uploading && activity.recorder == null && activity.canAttach() && activity.attachmentCount() < 4) {
                    AgentActivity activityFinal = activity;
                    new AlertDialog.Builder(activityFinal)
                        .setTitle(activityFinal.strings.getLabel(38))
                        .setItems(new String[] {
                            activityFinal.strings.getLabel(39),
                            activityFinal.strings.getLabel(40)
                        }, new ActionClickListener(activityFinal, 1))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                }
                return;
            case 3:
                // A running recorder means this tap stops it. Starting a recording needs the same
                // idle checks as attaching, plus a session with remoteAvailable set.
                if (activity.recorder != null) {
                    activity.stopRecording(false);
                } else if (!activity.busy && !activity.uploading && activity.sessionState.remoteAvailable && activity.canAttach() && activity.attachmentCount() < 4) {
                    // 0 is PackageManager.PERMISSION_GRANTED, so any other result asks for the
                    // microphone permission instead of recording. The 47_203 request code comes
                    // back in the permission result callback.
                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != 0) {
                        activity.requestPermissions(
                            new String[] { Manifest.permission.RECORD_AUDIO },
                            47_203
                        );
                    } else {
                        activity.startRecording();
                    }
                }
                return;
            case 4: {
                AgentActivity activityFinal = this.activity;
                ArrayList<Attachment> attachmentsList = activityFinal.serverAttachments;
                ArrayList<AgentMessage> messages = activityFinal.pendingFiles;
                RequestsPanel panel = activityFinal.requestsPanel;
                // When a requests panel exists and it has a selected item, the composer text goes
                // out as a response to that request instead of as a chat message.
                if (panel != null) {
                    boolean available = !activityFinal.busy && !activityFinal.uploading && activityFinal.recorder == null;
                    boolean hasAttached = !messages.isEmpty() || !attachmentsList.isEmpty();
                    EditText editText = panel.composer;
                    // If the panel's draft belongs to another user or workspace, the draft is
                    // saved, the workspaces are redrawn, and nothing is sent on this tap.
                    if (panel.selectedItem != null) {
                        if (!panel.requestDraft.equals(panel.accountSource.getSignedInUserId())
                            || !panel.taskDraft.equals(panel.workspaceId)) {
                            panel.saveDraft();
                            panel.renderWorkspaces();
                            return;
                        }
                        // A response needs the screen idle, the panel not loading and no local or
                        // server attachments held; otherwise the status line explains why.
                        if (available && !panel.loading && !hasAttached) {
                            String text = SharedHelpers.trimmedText(editText);
                            // The trimmed text must be 1 to 4,000 characters long. Blank input or
                            // 4,001 characters is rejected with a status line.
                            if (text.isEmpty() || text.length() > 4_000) {
                                panel.setStatus("Write a response within 4,000 characters.");
                                return;
                            }
                            JSONArray items = panel.overview.optJSONArray("items");
                            JSONObject replacement = null;
                            if (items != null) {
                                // Finds the latest copy of the selected item in the panel's
                                // overview by item_id; if several match, the last one is kept.
                                for (int i = 0; i < items.length(); i++) {
                                    if (panel.selectedItem.optString("item_id").equals(
                                        items.optJSONObject(i).optString("item_id")
                                    )) {
                                        replacement = items.optJSONObject(i);
                                    }
                                }
                            }
                            // Refuses the response when the item is gone, its revision differs, or
                            // the default answer type is no longer offered for it. The defaults -1
                            // and -2 differ, so an item with a missing revision on either side
                            // always counts as changed.
                            if (replacement == null
                                || replacement.optInt("revision", -1)
                                    != panel.selectedItem.optInt("revision", -2)
                                || !RequestsPanel.availableActions(
                                    replacement,
                                    panel.overview.optLong("owner_id")
                                ).contains(panel.defaultAnswerType)
                            ) {
                                panel.setStatus("This request changed. Review it before responding.");
                                // The item id is read before showRequestsDialog and assigned back
                                // after it, so renderRequestDialog and loadConversation work on
                                // the same item.
                                String currentItemId = panel.selectedItem.optString("item_id");
                                panel.showRequestsDialog();
                                panel.selectedItemId = currentItemId;
                                panel.renderRequestDialog();
                                panel.loadConversation();
                                return;
                            }
                            // editKey keeps the untrimmed composer text, while the trimmed text is
                            // what gets sent.
                            panel.editKey = editText.getText().toString();
                            // Each answer type sends the text under its own field. answer and
                            // complete use answer. decline_request adds reason_code declined and
                            // sends the text as reason. start and cancel use reason. Any other
                            // type is sent as a request_message whose message_kind is that type.
                            if (Arrays.asList("answer", "complete").contains(panel.defaultAnswerType)) {
                                panel.sendItemAction(
                                    replacement,
                                    panel.defaultAnswerType,
                                    "answer",
                                    text
                                );
                            } else if ("decline_request".equals(panel.defaultAnswerType)) {
                                panel.sendItemAction(
                                    replacement,
                                    panel.defaultAnswerType,
                                    "reason_code",
                                    "declined",
                                    "reason",
                                    text
                                );
                            } else if (Arrays.asList("start", "cancel").contains(
                                panel.defaultAnswerType
                            )) {
                                panel.sendItemAction(
                                    replacement,
                                    panel.defaultAnswerType,
                                    "reason",
                                    text
                                );
                            } else {
                                panel.sendItemAction(
                                    replacement,
                                    "request_message",
                                    "message_kind",
                                    panel.defaultAnswerType,
                                    "text",
                                    text
                                );
                            }
                            // If the panel is loading after the send, editValue takes the
                            // request_id of the pending action for this item; with several matches
                            // the last one wins.
                            if (panel.loading) {
                                for (JSONObject item : (Collection<JSONObject>) panel.pendingActions.values()) {
                                    if (replacement.optString("item_id").equals(
                                        item.optString("item_id")
                                    )) {
                                        panel.editValue = item.optString("request_id");
                                    }
                                }
                            }
                            return;
                        } else {
                            panel.setStatus(
                                "Finish the current send and keep or remove attachments before sending this text response."
                            );
                            return;
                        }
                    }
                }
                // A chat message needs the screen idle, an active session and a positive limit; if
                // any check fails the tap does nothing.
                if (!activityFinal.busy && !activityFinal.uploading && activityFinal.recorder == null && activityFinal.sessionState.active && activityFinal.sessionState.limit > 0) {
                    String draft = SharedHelpers.trimmedText(activityFinal.inputField);
                    // When attachments are not allowed but some are held, a message is shown and
                    // nothing is sent.
                    if (!activityFinal.attachmentsAllowed && (!messages.isEmpty() || !attachmentsList.isEmpty())) {
                        activityFinal.showMessage(activityFinal.strings.getLabel(53));
                    } else if (!draft.isEmpty() || !messages.isEmpty() || !attachmentsList.isEmpty()) {
                        if (draft.length() > 12_000) {
                            Toast.makeText(
                                activityFinal,
                                "Message is limited to 12,000 characters.",
                                Toast.LENGTH_LONG
                            ).show();
                        } else {
                            // An empty string from validateAttachments means the local files pass.
                            // Any other string is shown as the error and stops the send.
                            String imageError = activityFinal.validateAttachments(messages, null);
                            if (!imageError.isEmpty()) {
                                activityFinal.showMessage(imageError);
                                return;
                            }
                            if (activityFinal.sessionState.enabled && !activityFinal.conversationId.isEmpty()) {
                                // Audio is detected from a local file whose mime type starts with
                                // audio/ or a server attachment of kind audio. Because |= keeps
                                // the flag true once set, one audio file is enough.
                                boolean hasAudio = false;
                                for (AgentMessage localFile : messages) {
                                    hasAudio |= localFile.mimeType.startsWith("audio/");
                                }
                                for (Attachment serverFile : attachmentsList) {
                                    hasAudio |= "audio".equals(serverFile.kind);
                                }
                                // When audio goes with an open conversation and no more than 4
                                // attachments are held, handleAudioSend takes over from the normal
                                // run.
                                if (hasAudio && activityFinal.attachmentCount() <= 4) {
                                    activityFinal.handleAudioSend(activityFinal.conversationId);
                                    return;
                                }
                            }
                            // The lists and selected ids are copied, so AgentRunTask gets what was
                            // held at the tap even if the activity's lists change while it runs.
                            String clientId = d_2.newClientId("android");
                            HashSet selectedIds = new HashSet<>(activityFinal.selectedIds);
                            ArrayList<AgentMessage> sentFiles = new ArrayList<>(messages);
                            ArrayList<Attachment> sentServer = new ArrayList<>(attachmentsList);
                            // skipTranscript is true only when autoSessionNaming is on and the
                            // chat has no messages yet.
                            boolean skipTranscript = activityFinal.agentSettings.autoSessionNaming && activityFinal.chatMessages.isEmpty();
                            String threadId = activityFinal.conversationId;
                            // busy is set before the task is queued, so a repeat tap fails the
                            // busy check above. The status line stays blank for a text-only send
                            // and shows a label when local files go with it.
                            activityFinal.setBusy(true);
                            activityFinal.showStatus(
                                sentFiles.isEmpty()
                                    ? ""
                                    : activityFinal.strings.getLabel(78),
                                false
                            );
                            activityFinal.executor.execute(
                                new AgentRunTask(
                                    activityFinal,
                                    threadId,
                                    sentFiles,
                                    sentServer,
                                    draft,
                                    clientId,
                                    skipTranscript,
                                    selectedIds
                                )
                            );
                        }
                    }
                }
                return;
            }
            case 5:
                activity.openMenu();
                return;
            case 6: {
                AgentActivity activityFinal = this.activity;
                // The settings dialog needs a non-empty signed-in user id; without one the method
                // returns and shows nothing.
                if (activityFinal.apiClient.getSignedInUserId().isEmpty()) {
                    return;
                }
                String threadId = activityFinal.conversationId;
                // Finds the summary for the open thread. If none matches, current stays null and
                // the rename field starts empty.
                ThreadSummary current = null;
                for (ThreadSummary option : activityFinal.chatOptions) {
                    if (option.threadId.equals(threadId)) {
                        current = option;
                        break;
                    }
                }
                LinearLayout form = new LinearLayout(activityFinal);
                form.setOrientation(LinearLayout.VERTICAL);
                form.setPadding(
                    activityFinal.dp(22), activityFinal.dp(8),
                    activityFinal.dp(22), activityFinal.dp(4)
                );
                form.addView(activityFinal.createLabel(
                    activityFinal.strings.getLabel(12),
                    13,
                    AgentActivity.TEXT_COLOR,
                    true
                ));
                EditText renameInput = new EditText(activityFinal);
                renameInput.setSingleLine(true);
                renameInput.setText(current == null ? "" : current.title);
                renameInput.setHint(activityFinal.strings.getLabel(13));
                renameInput.setContentDescription(activityFinal.strings.getLabel(12));
                renameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                LinearLayout.LayoutParams namePlacement = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    activityFinal.dp(48)
                );
                namePlacement.bottomMargin = activityFinal.dp(8);
                form.addView(renameInput, namePlacement);
                Button renameButton = activityFinal.createButton(activityFinal.strings.getLabel(14), true);
                renameButton.setContentDescription(activityFinal.strings.getLabel(14));
                // Rename and delete stay disabled when the open thread is not among chatOptions.
                renameButton.setEnabled(current != null);
                form.addView(renameButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    activityFinal.dp(46)
                ));
                Button deleteButton = activityFinal.createButton(activityFinal.strings.getLabel(18), false);
                deleteButton.setContentDescription(activityFinal.strings.getLabel(18));
                deleteButton.setEnabled(current != null);
                LinearLayout.LayoutParams deletePlacement = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    activityFinal.dp(46)
                );
                deletePlacement.topMargin = activityFinal.dp(8);
                form.addView(deleteButton, deletePlacement);
                Switch approvals = new Switch(activityFinal);
                approvals.setText(activityFinal.strings.getLabel(22));
                approvals.setContentDescription(activityFinal.strings.getLabel(22));
                approvals.setTextColor(AgentActivity.TEXT_COLOR);
                approvals.setTextSize(14);
                approvals.setPadding(0, activityFinal.dp(13), 0, activityFinal.dp(3));
                // The switch starts from the current autoSessionNaming setting.
                approvals.setChecked(activityFinal.agentSettings.autoSessionNaming);
                form.addView(approvals, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                TextView helper = activityFinal.createLabel(
                    activityFinal.strings.getLabel(23),
                    12,
                    AgentActivity.MUTED_TEXT_COLOR,
                    false
                );
                helper.setPadding(0, 0, 0, activityFinal.dp(5));
                form.addView(helper);
                // The empty status label is a polite live region, so accessibility services
                // announce text set on it later. Its minimum height reserves the space before any
                // text arrives.
                TextView status = activityFinal.createLabel("", 12, AgentActivity.MUTED_TEXT_COLOR, false);
                status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                status.setMinHeight(activityFinal.dp(28));
                form.addView(status);
                AlertDialog dialog = new AlertDialog.Builder(activityFinal)
                    .setTitle(activityFinal.strings.getLabel(11))
                    .setView(form)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
                // Both arrays are handed to the switch listener and the show listener, which share
                // the flag values through the same array objects.
                boolean[] changing = new boolean[] { false };
                boolean[] busy = new boolean[] { false };
                Button button = renameButton;
                // Rename and delete each get a SubmitClickListener built from the same views, in a
                // different argument order.
                button.setOnClickListener(new SubmitClickListener(
                    activityFinal,
                    renameInput,
                    status,
                    button,
                    dialog
                ));
                button = deleteButton;
                button.setOnClickListener(new SubmitClickListener(
                    activityFinal,
                    button,
                    status,
                    dialog,
                    renameInput
                ));
                approvals.setOnCheckedChangeListener(new CheckedChangeListener(
                    activityFinal,
                    changing,
                    busy,
                    approvals,
                    status,
                    dialog
                ));
                dialog.setOnShowListener(new DialogShowListener2(
                    activityFinal, dialog, busy, changing, approvals, 2
                ));
                // All listeners are attached before show(), because the show listener fires when
                // the dialog appears.
                dialog.show();
                return;
            }
            case 7:
                activity.openThread(null);
                return;
            case 8: {
                AgentActivity activityFinal = activity;
                // Explicit view intent to MainActivity. CLEAR_TOP with SINGLE_TOP brings an
                // existing MainActivity instance forward and removes the activities above it,
                // instead of stacking a new one.
                Intent main = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://links.example/app?tab=chat"),
                    activityFinal,
                    MainActivity.class
                );
                main.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                activityFinal.startActivity(main);
                return;
            }
            case 9: {
                AgentActivity activityFinal = this.activity;
                // Nothing happens while busy or with no open conversation. If attachments are
                // held, a message is shown instead of the confirm dialog.
                if (activityFinal.busy || activityFinal.conversationId.isEmpty()) {
                    return;
                }
                if (activityFinal.attachmentCount() > 0) {
                    activityFinal.showMessage(activityFinal.strings.getLabel(65));
                } else {
                    // Confirming calls ActionClickListener action 2, whose default branch repeats
                    // these checks before it queues a MessageTask.
                    new AlertDialog.Builder(activityFinal)
                        .setTitle(activityFinal.strings.getLabel(6))
                        .setMessage(activityFinal.strings.getLabel(7))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(
                            activityFinal.strings.getLabel(6),
                            new ActionClickListener(activityFinal, 2)
                        )
                        .show();
                }
                return;
            }
            default: {
                AgentActivity activityFinal = this.activity;
                // Reload runs only when idle, not uploading or recording, with no local files
                // pending and the session active. busy is set before the ReloadTask is queued.
                if (!activityFinal.busy
                    && !activityFinal.uploading
                    && activityFinal.recorder == null
                    && activityFinal.pendingFiles.isEmpty()
                    && activityFinal.sessionState.active
                ) {
                    activityFinal.setBusy(true);
                    activityFinal.executor.execute(new ReloadTask(activityFinal, 6));
                }
            }
        }
    }
}
