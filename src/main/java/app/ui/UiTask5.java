/*
 * Bundles a branch number and up to five untyped references into one Runnable whose run() switches
 * on that number to carry out a single continuation for the feed, chat, ideas, agent or requests
 * screens. Several branches (1, 6, 8, 15, 16, 18) do blocking repository or network work and then
 * hand the outcome to the UI thread through runOnUiThread or a handler. That hand-off is often
 * another UiTask5 with a new index: 1 leads to 4, 8 to 9 and 15 to 17. The other branches change
 * views directly and so belong on the UI thread. Every branch casts owner and argOne through
 * argFour to the types it expects, so the constructor a caller picks and the index it passes must
 * match that branch's layout, or run() fails with a ClassCastException.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.agent.ui.AgentLayoutHost;
import app.agent.ui.RequestMatcher;
import app.agent.ui.RequestsPanel;
import app.agent.ui.SyncSnapshot;
import app.agent.ui.RequestsListener;
import app.search.OperationResult;
import app.agent.http.AgentApiClient;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.agent.AgentActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that performs one of several UI or background actions, selected by {@code caseIndex}.
 */
public final class UiTask5 implements Runnable {
    /**
     * Selects the branch in run(). Values 0 through 19 have their own case; any other value
     * reaches the default branch, which builds an agent prompt for a requests item.
     */
    public final int caseIndex;
    /**
     * The object the branch acts on. It is usually an activity, but it is the dialog for case 14,
     * a TextView for cases 2 and 7, and a RequestsPanel for case 19 and the default branch.
     */
    public final Object owner;
    /**
     * What argOne through argFour hold depends on caseIndex. Constructors assign them by parameter
     * name rather than by position, so the order a caller passes them in is not the order of the
     * fields.
     */
    public final Object argOne;
    public final Object argTwo;
    public final Object argThree;
    public final Object argFour;

    /**
     * Fixed to case 3, which restores the post composer after a local save fails. The EditText
     * goes to argFour and the three buttons to argOne through argThree.
     */
    public UiTask5(MainActivity activity, EditText argFour, IconButton argOne, IconButton argTwo, IconButton argThree) {
        this.caseIndex = 3;
        this.owner = activity;
        this.argFour = argFour;
        this.argOne = argOne;
        this.argTwo = argTwo;
        this.argThree = argThree;
    }

    /**
     * Serves layouts where argOne is a button and argFour is Serializable, such as case 8 (a
     * String in argFour) and case 11 (an Exception in argFour).
     */
    public UiTask5(MainActivity activity, Object argTwo, IconButton argOne, Object argThree, Serializable argFour, int n) {
        this.caseIndex = n;
        this.owner = activity;
        this.argTwo = argTwo;
        this.argOne = argOne;
        this.argThree = argThree;
        this.argFour = argFour;
    }

    /**
     * Serves layouts where argOne is a button and argFour a TextView, such as case 10 and case 6,
     * whose EditText qualifies as a TextView.
     */
    public UiTask5(MainActivity activity, Object argTwo, Object argThree, IconButton argOne, TextView argFour, int n) {
        this.caseIndex = n;
        this.owner = activity;
        this.argTwo = argTwo;
        this.argThree = argThree;
        this.argOne = argOne;
        this.argFour = argFour;
    }

    /**
     * Fixed to case 12, which reports a failed invitation sync.
     */
    public UiTask5(MainActivity activity, StampedText argTwo, TextView argThree, Exception argFour, IconButton argOne) {
        this.caseIndex = 12;
        this.owner = activity;
        this.argTwo = argTwo;
        this.argThree = argThree;
        this.argFour = argFour;
        this.argOne = argOne;
    }

    /**
     * Fixed to case 14. The activity parameter is not stored; owner becomes the dialog, because
     * that branch works only on the dialog and its views.
     */
    public UiTask5(MainActivity activity, AlertDialog dialog, EditText argOne, Button argTwo, TextView argThree, Exception argFour) {
        this.caseIndex = 14;
        this.owner = dialog;
        this.argOne = argOne;
        this.argTwo = argTwo;
        this.argThree = argThree;
        this.argFour = argFour;
    }

    /**
     * Generic form used when no typed overload fits. Examples here are the case 4, 9 and 17
     * follow-ups, which pass a SignInState, a button or a LinearLayout as argOne.
     */
    public UiTask5(Object object, Object argOne, Object argTwo, Object argThree, Object argFour, int n) {
        this.caseIndex = n;
        this.owner = object;
        this.argOne = argOne;
        this.argTwo = argTwo;
        this.argThree = argThree;
        this.argFour = argFour;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            // Applies a finished workspace sync on the UI thread. argOne is the user id the
            // request was made for and argTwo the snapshot. argThree is the workspace id current
            // when the request started, and argFour is the action JSON that was sent, or null.
            case 19: {
                RequestsPanel requestsPanel = (RequestsPanel)this.owner;
                String string = (String)this.argOne;
                SyncSnapshot syncResult = (SyncSnapshot)this.argTwo;
                String string2 = (String)this.argThree;
                JSONObject jSONObject = (JSONObject)this.argFour;
                // Maps of local, not yet confirmed input keyed by item id (decline explanations,
                // answers, message drafts), plus pendingActions, whose values are pruned through
                // RequestMatcher.
                HashMap hashMap = requestsPanel.declineExplanations;
                HashMap hashMap2 = requestsPanel.answers;
                HashMap hashMap3 = requestsPanel.messageDrafts;
                HashMap hashMap4 = requestsPanel.pendingActions;
                EditText editText = requestsPanel.composer;
                androidx.activity.result.d_2 client = requestsPanel.accountSource;
                // When the panel is no longer alive the result is dropped without touching any
                // view.
                if (requestsPanel.isAlive()) {
                    // Loading ends and the lists and footer are re-enabled before any branch below
                    // can return, so every outcome leaves the controls usable.
                    requestsPanel.loading = false;
                    RequestsPanel.setEnabledRecursive(requestsPanel.workspaceList, true);
                    RequestsPanel.setEnabledRecursive(requestsPanel.footerView, true);
                    LinearLayout linearLayout = requestsPanel.itemList;
                    if (linearLayout != null) {
                        RequestsPanel.setEnabledRecursive(linearLayout, true);
                    }
                    // A failed result, or one whose first argument no longer equals client.getSignedInUserId(),
                    // is not applied; it falls through to the full reloadAll() below.
                    if (requestsPanel.hasSession() && string.equals(client.getSignedInUserId())) {
                        boolean failed = syncResult.failed;
                        String message = syncResult.message;
                        JSONObject organization = syncResult.organization;
                        boolean actionApplied = syncResult.actionApplied;
                        if (!failed) {
                            // The workspace changed while the request was running: start over.
                            if (editText != null && !string2.equals(client.getSavedWorkspace())) {
                                requestsPanel.resetComposer();
                                requestsPanel.mentionCandidates.clear();
                                requestsPanel.contextUsers = new JSONArray();
                                requestsPanel.conversation = null;
                                requestsPanel.generation++;
                                requestsPanel.selectedItemId = "";
                                requestsPanel.workspaceId = client.getSavedWorkspace();
                                requestsPanel.load(null);
                                return;
                            }
                            // The server reports that the current selection no longer exists, so
                            // it is cleared before rendering.
                            if (syncResult.selectionInvalid) {
                                requestsPanel.clearSelection();
                            }
                            // The sent action is to be discarded: pending actions matching it
                            // under RequestMatcher mode 0 are removed.
                            if (syncResult.discardAction && jSONObject != null) {
                                hashMap4.values().removeIf(new RequestMatcher(0, jSONObject));
                            }
                            // No organization came back. A cached overview is kept and its
                            // workspace id persisted; without one, the personal home is shown. The
                            // snapshot's message becomes the status in either case.
                            if (organization == null) {
                                JSONObject workspace = requestsPanel.overview;
                                if (workspace != null) {
                                    client.saveWorkspace(requestsPanel.workspaceId = workspace.optString("workspace_id"));
                                    requestsPanel.renderWorkspaces();
                                } else {
                                    requestsPanel.renderPersonalHome();
                                }
                                requestsPanel.setStatus(message);
                                return;
                            }
                            // An organization object whose enabled flag is false or absent means
                            // the feature is off, so the panel drops back to the personal
                            // assistant view.
                            if (!organization.optBoolean("enabled")) {
                                requestsPanel.clearSelection();
                                requestsPanel.renderPersonalHome();
                                requestsPanel.setStatus("Organizations are not enabled on this server yet. Your personal assistant stays available.");
                                return;
                            }
                            JSONObject workspace = requestsPanel.overview;
                            // A different owner means a different account's data, so the panel
                            // reloads instead of merging. optLong yields 0 for a missing key, so
                            // two missing owner ids count as equal. For example, a cached owner 7
                            // against a returned owner 9 triggers reloadAll().
                            if (workspace != null && workspace.optLong("owner_id") != organization.optLong("owner_id")) {
                                requestsPanel.reloadAll();
                                return;
                            }
                            // The returned organization replaces the overview, its workspace id is
                            // persisted, and the listener is told the workspace changed.
                            requestsPanel.overview = organization;
                            requestsPanel.workspaceId = organization.optString("workspace_id");
                            requestsPanel.setStatus("");
                            client.saveWorkspace(requestsPanel.workspaceId);
                            RequestsListener onWorkspaceChanged = requestsPanel.listener;
                            if (onWorkspaceChanged != null) {
                                onWorkspaceChanged.run();
                            }
                            // These actions finish a composer interaction, so the composer is
                            // reset only when the server applied one of them.
                            if (actionApplied && Arrays.asList(new String[]{"ask", "create", "accept", "leave", "delete"})
                                    .contains(jSONObject.optString("action"))) {
                                requestsPanel.resetComposer();
                            }
                            // A created organization clears the entered name and draws a fresh
                            // session id for the next request.
                            if (actionApplied && "create".equals(jSONObject.optString("action"))) {
                                requestsPanel.organizationName = "";
                                requestsPanel.sessionId = RequestsPanel.requestId();
                            }
                            // Drop local drafts that the server has now confirmed.
                            if (actionApplied && jSONObject.has("item_id")) {
                                String itemId = jSONObject.optString("item_id");
                                String action = jSONObject.optString("action");
                                JSONObject editingItem = requestsPanel.selectedItem;
                                // Leaves edit mode only when the confirmed item and request id
                                // match the edit in progress. The composer must also still hold
                                // exactly the submitted text (editKey), so text typed after
                                // submitting is not overwritten by the saved draft.
                                if (editingItem != null && itemId.equals(editingItem.optString("item_id"))
                                        && jSONObject.optString("request_id").equals(requestsPanel.editValue)) {
                                    String submittedText = requestsPanel.editKey;
                                    if (submittedText != null && submittedText.equals(editText.getText().toString())) {
                                        editText.setText(requestsPanel.composerDraft);
                                        requestsPanel.selectedItem = null;
                                        requestsPanel.editKey = null;
                                        requestsPanel.editValue = null;
                                    }
                                }
                                // Pending actions matching the confirmed action under mode 1 are
                                // dropped.
                                hashMap4.values().removeIf(new RequestMatcher(1, jSONObject));
                                // Each draft map follows the same rule: an entry is removed only
                                // if the server echoed the identical string. For example, a draft
                                // "hi" confirmed as "hi" is removed, while a draft edited to "hi!"
                                // meanwhile is kept. Message drafts and decline explanations also
                                // need the stored message kind or reason code to match.
                                if ("request_message".equals(action) && jSONObject.optString("message_kind").equals(requestsPanel.messageTypes.get(itemId))) {
                                    String pending = (String)hashMap3.get(itemId);
                                    Object sent = jSONObject.opt("text");
                                    if (pending != null && sent instanceof String && pending.equals(sent)) {
                                        hashMap3.remove(itemId);
                                    }
                                }
                                if (Arrays.asList(new String[]{"answer", "complete"}).contains(action)) {
                                    String pending = (String)hashMap2.get(itemId);
                                    Object sent = jSONObject.opt("answer");
                                    if (pending != null && sent instanceof String && pending.equals(sent)) {
                                        hashMap2.remove(itemId);
                                    }
                                }
                                if ("decline_request".equals(action) && jSONObject.optString("reason_code").equals(requestsPanel.declineReasons.get(itemId))) {
                                    String pending = (String)hashMap.get(itemId);
                                    Object sent = jSONObject.opt("reason");
                                    if (pending != null && sent instanceof String && pending.equals(sent)) {
                                        hashMap.remove(itemId);
                                    }
                                }
                            }
                            // An action the server did not apply is cleared from pending actions
                            // under mode 2.
                            if (!actionApplied && jSONObject != null) {
                                hashMap4.values().removeIf(new RequestMatcher(2, jSONObject));
                            }
                            requestsPanel.renderWorkspaces();
                            if (message != null) {
                                requestsPanel.setStatus(message);
                            }
                            Dialog dialog = requestsPanel.sheetDialog;
                            // The request sheet is redrawn only while it is showing and an item is
                            // selected, so its contents reflect the new overview.
                            if (dialog != null && dialog.isShowing() && !requestsPanel.selectedItemId.isEmpty()) {
                                requestsPanel.renderRequestDialog();
                            }
                            return;
                        }
                    }
                    // Reached when there is no session, the signed-in user changed, or the sync
                    // failed; all three rebuild the panel from scratch.
                    requestsPanel.reloadAll();
                }
                return;
            }
            case 18: {
                // Runs off the UI thread. It loads the agent settings and posts an ActionTask with
                // index 16 to the main handler, carrying the dialog, both flag arrays, the parsed
                // settings and the switch.
                AgentActivity agentActivity = (AgentActivity)this.owner;
                AlertDialog alertDialog = (AlertDialog)this.argOne;
                boolean[] blArray = (boolean[])this.argTwo;
                boolean[] blArray2 = (boolean[])this.argThree;
                Switch switch_ = (Switch)this.argFour;
                int n = AgentActivity.BACKGROUND_COLOR;
                try {
                    androidx.activity.result.d_2 client = agentActivity.apiClient;
                    Object object = client.target;
                    JSONObject jSONObject = AgentApiClient.getAgent("/api/agent/settings", client.requireSession());
                    // Called with a failure message and the response before the settings object is
                    // read; on a failure the catch below ends the branch and no UI update is
                    // posted.
                    androidx.activity.result.d_2.checkSuccess("Agent settings could not be loaded.", jSONObject);
                    AgentSettings agentSettings = AgentSettings.fromJson(jSONObject.optJSONObject("settings"));
                    agentActivity.mainHandler.post(new ActionTask(agentActivity, alertDialog, blArray, agentSettings, blArray2, switch_, 16));
                }
                catch (Exception exception) {
                    // Loading failures are ignored.
                }
                return;
            }
            case 17: {
                // UI-thread follow-up of case 15; it renders the fetched history into the given
                // layout and dialog.
                OnlyIdeasActivity onlyIdeasActivity = (OnlyIdeasActivity)this.owner;
                LinearLayout linearLayout = (LinearLayout)this.argOne;
                TextView textView = (TextView)this.argTwo;
                ArrayList arrayList = (ArrayList)this.argThree;
                AlertDialog alertDialog = (AlertDialog)this.argFour;
                int n = OnlyIdeasActivity.backgroundColor;
                onlyIdeasActivity.showSearchHistory(linearLayout, textView, arrayList, alertDialog);
                return;
            }
            case 16: {
                // Runs off the UI thread. It searches papers using argOne, argTwo and the
                // preview's url, then records a pending request that carries the returned job id.
                OnlyIdeasActivity onlyIdeasActivity = (OnlyIdeasActivity)this.owner;
                String string = (String)this.argOne;
                String string2 = (String)this.argTwo;
                LinkPreview itemRecord = (LinkPreview)this.argThree;
                String query = itemRecord.url;
                Button button = (Button)this.argFour;
                int n = OnlyIdeasActivity.backgroundColor;
                try {
                    OperationResult operationResult = onlyIdeasActivity.repository.searchPapers(string, string2, query);
                    String string3 = (String)operationResult.jobId;
                    // The stored record keeps the preview's url, description and image but takes
                    // the new job id, so later polling can follow that job.
                    LinkPreview itemRecord2 = new LinkPreview(0, query, string3, itemRecord.description, itemRecord.image);
                    onlyIdeasActivity.repository.savePendingRequest(itemRecord2);
                    // A job that is still pending is polled; a finished one clears the user's
                    // active research JSON and shows the result on the UI thread.
                    if (operationResult.isPending()) {
                        onlyIdeasActivity.pollResearchResult(itemRecord2, button);
                        return;
                    }
                    OnlyIdeasRepository itemStore = onlyIdeasActivity.repository;
                    itemStore.cache.setActiveResearchJson(itemStore.currentUserId(), "");
                    onlyIdeasActivity.runOnUiThread(new ResultUpdater(onlyIdeasActivity, operationResult, button, 1));
                    return;
                }
                catch (Exception exception) {
                    // An HTTP error is final: the active research entry is cleared and the error
                    // is shown through CommentUpdateTask index 5.
                    if (exception instanceof HttpErrorException) {
                        OnlyIdeasRepository itemStore = onlyIdeasActivity.repository;
                        itemStore.cache.setActiveResearchJson(itemStore.currentUserId(), "");
                        onlyIdeasActivity.runOnUiThread(new CommentUpdateTask(onlyIdeasActivity, (HttpErrorException)exception, button, 5));
                        return;
                    }
                    // Any other exception falls back to polling with the original record, which
                    // does not carry a job id from this call.
                    onlyIdeasActivity.pollResearchResult(itemRecord, button);
                    return;
                }
            }
            case 15: {
                // Runs off the UI thread. It fetches search history and hands it to case 17 on the
                // UI thread; a failure shows the exception in the TextView through
                // CommentUpdateTask.
                OnlyIdeasActivity onlyIdeasActivity = (OnlyIdeasActivity)this.owner;
                LinearLayout linearLayout = (LinearLayout)this.argOne;
                TextView textView = (TextView)this.argTwo;
                AlertDialog alertDialog = (AlertDialog)this.argThree;
                PagedList actionItem = (PagedList)this.argFour;
                int n = OnlyIdeasActivity.backgroundColor;
                try {
                    ArrayList arrayList = onlyIdeasActivity.repository.fetchSearchHistory();
                    onlyIdeasActivity.runOnUiThread(new UiTask5(onlyIdeasActivity, linearLayout, textView, arrayList, alertDialog, 17));
                    return;
                }
                catch (Exception exception) {
                    onlyIdeasActivity.runOnUiThread(new CommentUpdateTask(onlyIdeasActivity, textView, exception, actionItem));
                    return;
                }
            }
            case 14: {
                // Failure path for editing a comment. Nothing is touched once the dialog is
                // closed; otherwise the editor, the save button and the negative button (-2 is
                // DialogInterface.BUTTON_NEGATIVE) are re-enabled and the error is shown.
                AlertDialog alertDialog = (AlertDialog)this.owner;
                EditText editText = (EditText)this.argOne;
                Button button = (Button)this.argTwo;
                TextView textView = (TextView)this.argThree;
                Exception exception = (Exception)this.argFour;
                int n = MainActivity.INK_COLOR;
                if (!alertDialog.isShowing()) return;
                editText.setEnabled(true);
                button.setEnabled(true);
                button.setText("Save");
                alertDialog.getButton(-2).setEnabled(true);
                textView.setText(MainActivity.errorMessage(exception, "Could not update this comment."));
                textView.setVisibility(View.VISIBLE);
                return;
            }
            case 13: {
                // Failure path for blocking a user. The fallback text comes from localize in three
                // language variants, and the 185, 28, 28 triple matches the other error messages
                // in this class.
                MainActivity mainActivity = (MainActivity)this.owner;
                AlertDialog alertDialog = (AlertDialog)this.argOne;
                Button button = (Button)this.argTwo;
                TextView textView = (TextView)this.argThree;
                Exception exception = (Exception)this.argFour;
                int n = MainActivity.INK_COLOR;
                if (!alertDialog.isShowing()) return;
                button.setEnabled(true);
                Button button2 = alertDialog.getButton(-2);
                button2.setEnabled(true);
                androidx.activity.SharedHelpers.setColoredText(textView, MainActivity.errorMessage(exception, mainActivity.localize("Could not block this user.", "\u65e0\u6cd5\u5c4f\u853d\u6b64\u7528\u6237\u3002", "\u3053\u306e\u30e6\u30fc\u30b6\u30fc\u3092\u30d6\u30ed\u30c3\u30af\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002")), 185, 28, 28);
                return;
            }
            case 12: {
                // Invitation sync failed. A result for a session that is no longer current is
                // ignored; otherwise loading ends, the cached rows stay, and the load-more button
                // follows cachedFriends.hasMore.
                MainActivity mainActivity = (MainActivity)this.owner;
                StampedText invitationRequest = (StampedText)this.argTwo;
                TextView textView = (TextView)this.argThree;
                Exception exception = (Exception)this.argFour;
                IconButton actionButton = (IconButton)this.argOne;
                int n = MainActivity.INK_COLOR;
                if (!mainActivity.isSessionCurrent(invitationRequest)) return;
                mainActivity.invitationsLoading = false;
                String string = MainActivity.errorMessage(exception, "Invitation sync failed. Cached rows remain visible.");
                androidx.activity.SharedHelpers.setColoredText(textView, string, 185, 28, 28);
                actionButton.setEnabled(mainActivity.cachedFriends.hasMore);
                return;
            }
            case 11: {
                // Invitation request failed. The button is re-enabled whenever the session is
                // current, but the status is shown only if the same ProfileViews instance is still
                // displayed, compared by reference.
                MainActivity mainActivity = (MainActivity)this.owner;
                StampedText invitationRequest = (StampedText)this.argTwo;
                IconButton actionButton = (IconButton)this.argOne;
                ProfileViews requestToken = (ProfileViews)this.argThree;
                Exception exception = (Exception)this.argFour;
                int n = MainActivity.INK_COLOR;
                if (!mainActivity.isSessionCurrent(invitationRequest)) return;
                actionButton.setEnabled(true);
                if (mainActivity.profileViews != requestToken) return;
                String string = MainActivity.errorMessage(exception, "Invitation request failed.");
                mainActivity.showInviteStatus(string, true);
                return;
            }
            case 10: {
                IconButton actionButton;
                NoteDraft enhancementState;
                // Decides whether a post enhancement request for language string is still worth
                // sending, reading the post from postsById rather than the possibly stale copy in
                // argTwo.
                MainActivity mainActivity = (MainActivity)this.owner;
                Post postItem = (Post)this.argTwo;
                String string = (String)this.argThree;
                IconButton button = (IconButton)this.argOne;
                TextView textView = (TextView)this.argFour;
                Post postItem2 = (Post)mainActivity.postsById.get(postItem.postId);
                if (postItem2 == null) {
                    enhancementState = null;
                    actionButton = button;
                } else {
                    enhancementState = MainActivity.findParticipant(postItem2, string);
                    actionButton = button;
                }
                // Stops when the post left the cache, when the participant for this language
                // already has text, when the language is no longer offered, or when
                // shouldSendRequest declines.
                if (postItem2 == null) return;
                if (enhancementState != null) {
                    if (enhancementState.hasText()) return;
                }
                boolean bl = mainActivity.buildLanguageList(postItem2).contains(string);
                if (!bl) return;
                if (!mainActivity.shouldSendRequest(postItem.postId, "post", string)) return;
                mainActivity.fetchPostEnhancement(postItem2, string, actionButton, textView);
                return;
            }
            case 9: {
                // UI-thread follow-up of case 8. It restores the Enhance button and renders the
                // fetched enhancement cards under the comment.
                MainActivity mainActivity = (MainActivity)this.owner;
                IconButton actionButton = (IconButton)this.argOne;
                PostPage comment = (PostPage)this.argTwo;
                LinearLayout linearLayout = (LinearLayout)this.argThree;
                ArrayList arrayList = (ArrayList)this.argFour;
                int n = MainActivity.INK_COLOR;
                actionButton.setText("Enhance");
                actionButton.setEnabled(true);
                mainActivity.renderCommentCards(comment, linearLayout, arrayList);
                return;
            }
            case 8: {
                // Runs off the UI thread. It fetches enhancements for the comment and hands them
                // to case 9; on failure it logs and passes argFour's string to UiTask4 index 19.
                MainActivity mainActivity = (MainActivity)this.owner;
                PostPage comment = (PostPage)this.argTwo;
                IconButton actionButton = (IconButton)this.argOne;
                LinearLayout linearLayout = (LinearLayout)this.argThree;
                String string = (String)this.argFour;
                int n = MainActivity.INK_COLOR;
                try {
                    ArrayList arrayList = mainActivity.postRepository.fetchEnhancements(comment.commentId);
                    mainActivity.runOnUiThread(new UiTask5(mainActivity, actionButton, comment, linearLayout, arrayList, 9));
                    return;
                }
                catch (Exception exception) {
                    Log.w("EchoMindNative", "Comment enhancement load failed for comment=" + comment.commentId, exception);
                    mainActivity.runOnUiThread(new UiTask4(mainActivity, actionButton, string, linearLayout, 19));
                    return;
                }
            }
            case 7: {
                // Success path of a send. It shows the message with the 21, 128, 61 triple, clears
                // the input and relabels the button "Send again" so the user can repeat it.
                TextView textView = (TextView)this.owner;
                String string = (String)this.argOne;
                TextView textView2 = (EditText)this.argTwo;
                Button button = (Button)this.argThree;
                Button button2 = (Button)this.argFour;
                int n = MainActivity.INK_COLOR;
                androidx.activity.SharedHelpers.setColoredText(textView, string, 21, 128, 61);
                textView2.setText("");
                button.setText("Send again");
                button.setEnabled(true);
                button2.setEnabled(true);
                return;
            }
            case 6: {
                // Runs off the UI thread. It loads invite groups and passes them to ActionTask
                // index 8; on failure it sends the same session and token to UiTask4 index 21.
                MainActivity mainActivity = (MainActivity)this.owner;
                StampedText invitationRequest = (StampedText)this.argTwo;
                ProfileViews requestToken = (ProfileViews)this.argThree;
                IconButton actionButton = (IconButton)this.argOne;
                EditText editText = (EditText)this.argFour;
                int n = MainActivity.INK_COLOR;
                try {
                    ArrayList arrayList = mainActivity.socialRepository.loadInviteGroups();
                    mainActivity.runOnUiThread(new ActionTask(mainActivity, invitationRequest, requestToken, actionButton, arrayList, editText, 8));
                    return;
                }
                catch (Exception exception) {
                    mainActivity.runOnUiThread(new UiTask4(mainActivity, invitationRequest, requestToken, actionButton, 21));
                    return;
                }
            }
            case 5: {
                // Browser sign-in step. It re-enables both buttons, tells the user what to do and
                // opens the sign-in link held in argFour.
                MainActivity mainActivity = (MainActivity)this.owner;
                Button button = (Button)this.argOne;
                Button button2 = (Button)this.argTwo;
                TextView textView = (TextView)this.argThree;
                String string = (String)this.argFour;
                int n = MainActivity.INK_COLOR;
                mainActivity.getClass();
                button.setEnabled(true);
                button2.setEnabled(true);
                textView.setText("Complete sign-in in your browser, then EchoMind will reopen.");
                textView.setTextColor(mainActivity.mutedColor);
                mainActivity.openLink(string);
                return;
            }
            case 4: {
                // UI-thread follow-up of case 1 after a voice upload; it is ignored when
                // isOwnMessage rejects the thread.
                MainActivity mainActivity = (MainActivity)this.owner;
                SignInState dmThread = (SignInState)this.argOne;
                AccountStore accountStore = (AccountStore)this.argTwo;
                File file = (File)this.argThree;
                String string = (String)this.argFour;
                int n = MainActivity.INK_COLOR;
                if (!mainActivity.isOwnMessage(dmThread)) return;
                ChatMessage chatMessage = (ChatMessage)accountStore.fifth;
                // A ChatMessage in the upload result is treated as already synced: it goes into
                // the cached list, the local recording is deleted and the user is notified.
                if (chatMessage != null) {
                    mainActivity.updateCachedList(dmThread.userId, chatMessage);
                    file.delete();
                    mainActivity.showPeopleFor(dmThread);
                    mainActivity.notifyIfPermitted(dmThread, "Voice message was already synced.");
                    return;
                }
                // Otherwise a pending voice message is built from the upload result's fields and
                // the local file path, cached, shown and then sent.
                ChatMessage chatMessage2 = ChatMessage.createPendingVoice(dmThread.count, string, (String)accountStore.second, (String)accountStore.first, (String)accountStore.third, file.getAbsolutePath(), (String)accountStore.fourth);
                mainActivity.updatePostCache(chatMessage2, dmThread);
                mainActivity.showPeopleFor(dmThread);
                mainActivity.sendVoiceMessage(chatMessage2, dmThread);
                return;
            }
            case 3: {
                // Local save of a post failed. It ends the in-flight flag, unlocks the editor and
                // re-derives each button's state, so the draft and media can be submitted again.
                MainActivity mainActivity = (MainActivity)this.owner;
                EditText editText = (EditText)this.argFour;
                IconButton actionButton = (IconButton)this.argOne;
                IconButton actionButton2 = (IconButton)this.argTwo;
                IconButton actionButton3 = (IconButton)this.argThree;
                mainActivity.chatsRefreshInFlight = false;
                editText.setEnabled(true);
                actionButton.setText("Post");
                actionButton.setEnabled(mainActivity.canSubmit(editText));
                actionButton2.setEnabled(mainActivity.isReady());
                actionButton3.setEnabled(mainActivity.isReady());
                mainActivity.setHeaderStatus("Could not save this post locally. Your draft and media are still here.");
                return;
            }
            case 2: {
                // Generic failure display: the message is shown with the error triple and both
                // buttons and the switch are re-enabled.
                TextView textView = (TextView)this.owner;
                String string = (String)this.argOne;
                Button button = (Button)this.argTwo;
                Button button3 = (Button)this.argThree;
                Switch switch_ = (Switch)this.argFour;
                int n = MainActivity.INK_COLOR;
                androidx.activity.SharedHelpers.setColoredText(textView, string, 185, 28, 28);
                button.setEnabled(true);
                button3.setEnabled(true);
                switch_.setEnabled(true);
                return;
            }
            case 1: {
                // Runs off the UI thread. It uploads a DM voice recording for transcription and
                // passes the result to case 4.
                MainActivity mainActivity = (MainActivity)this.owner;
                SignInState dmThread = (SignInState)this.argOne;
                String string = (String)this.argTwo;
                File file = (File)this.argThree;
                ChatMessage chatMessage = (ChatMessage)this.argFour;
                int n = MainActivity.INK_COLOR;
                try {
                    // When not connecting, the thrown exception sends this branch down the same
                    // failure path as a failed upload, so VoiceFailureTask shows the offline
                    // message.
                    if (!mainActivity.connecting) {
                        throw new IllegalStateException("High-quality transcription is offline. Voice remains saved locally.");
                    }
                    // A thread that isOwnMessage rejects ends the branch quietly, with no upload
                    // and no failure report.
                    if (!mainActivity.isOwnMessage(dmThread)) return;
                    AccountStore accountStore = mainActivity.apiClient.uploadVoiceForDm(dmThread.label, string, file, file.getName(), dmThread.handle);
                    mainActivity.runOnUiThread(new UiTask5(mainActivity, dmThread, accountStore, file, string, 4));
                    return;
                }
                catch (Exception exception) {
                    Log.w("EchoMindNative", "DM voice transcription failed", exception);
                    mainActivity.runOnUiThread(new VoiceFailureTask(mainActivity, dmThread, chatMessage, string, file, exception));
                    return;
                }
            }
            case 0: {
                // Refreshes the chat header controls. The older-messages button needs both
                // hasOlderMessages and a positive olderBeforeId; an id of 0 keeps it disabled.
                MainActivity mainActivity = (MainActivity)this.owner;
                IconButton actionButton = (IconButton)this.argOne;
                IconButton actionButton4 = (IconButton)this.argTwo;
                IconButton actionButton5 = (IconButton)this.argThree;
                CharSequence charSequence = (CharSequence)this.argFour;
                actionButton.setEnabled(mainActivity.hasOlderMessages && mainActivity.olderBeforeId > 0);
                // The refresh button's description depends on whether the chat socket is
                // connected, and each label has three language variants passed to localize.
                String string = mainActivity.chatSocketConnected ? mainActivity.localize("Refresh chat", "\u5237\u65b0\u804a\u5929", "\u30c1\u30e3\u30c3\u30c8\u3092\u66f4\u65b0") : mainActivity.localize("Reconnect chat", "\u91cd\u65b0\u8fde\u63a5\u804a\u5929", "\u30c1\u30e3\u30c3\u30c8\u306b\u518d\u63a5\u7d9a");
                actionButton4.setContentDescription(string);
                // Describes memory as argFour's label followed by the two counts, for example
                // "Memory · 12 / 40".
                actionButton5.setContentDescription(charSequence + " \u00b7 " + mainActivity.userMemoryCount + " / " + mainActivity.conversationMemoryCount);
                return;
            }
            default: {
                RequestsPanel requestsPanel = (RequestsPanel)this.owner;
                JSONObject jSONObject = (JSONObject)this.argOne;
                String string = (String)this.argTwo;
                JSONObject jSONObject2 = (JSONObject)this.argThree;
                String string2 = (String)this.argFour;
                // Builds a prompt asking the agent to prepare the next step for a request item
                // from its question, status (argTwo) and, when present, the answer. For example,
                // question "Book a table", status "open" and no answer give two lines after the
                // instruction.
                StringBuilder stringBuilder = new StringBuilder(new StringBuilder("Help me prepare the next step. Do not contact anyone or place an order.\n\n")
                        .append(jSONObject.optString("question")).append("\nStatus: ").append(string)
                        .append(jSONObject2.optString("answer").isEmpty() ? "" : "\nAnswer: " + jSONObject2.optString("answer"))
                        .toString());
                // Reason codes are shown with underscores turned into spaces, so "too_late"
                // becomes "too late".
                if (!jSONObject2.optString("reason_code").isEmpty()) {
                    stringBuilder.append("\nReason: ");
                    stringBuilder.append(jSONObject2.optString("reason_code").replace('_', ' '));
                }
                if (!jSONObject2.optString("response_reason").isEmpty()) {
                    stringBuilder.append("\nExplanation: ");
                    stringBuilder.append(jSONObject2.optString("response_reason"));
                }
                // Attach the last few events of the open conversation for this item.
                JSONObject conversation = requestsPanel.conversation;
                // Conversation events are added only when the open conversation belongs to this
                // item id (argFour).
                if (conversation != null && string2.equals(conversation.optJSONObject("item").optString("item_id"))) {
                    stringBuilder.append("\nRecent request conversation:\n");
                    JSONArray jSONArray = requestsPanel.conversation.optJSONArray("events");
                    // Takes at most the last 8 events: with 20 events the loop covers indexes 12
                    // through 19, and with 3 events it covers 0 through 2.
                    for (int index = Math.max(0, jSONArray.length() - 8); index < jSONArray.length(); index++) {
                        JSONObject event = jSONArray.optJSONObject(index);
                        String text = event.optString("text");
                        stringBuilder.append(event.optString("kind"));
                        stringBuilder.append(": ");
                        // Each event's text is cut to its first 500 characters to keep the prompt
                        // bounded.
                        stringBuilder.append(text.substring(0, Math.min(500, text.length())));
                        stringBuilder.append(event.optString("reason_code").isEmpty() ? ""
                                : " (" + event.optString("reason_code") + ")");
                        stringBuilder.append('\n');
                    }
                }
                AgentLayoutHost host = requestsPanel.callbackHost;
                String prompt = stringBuilder.toString();
                AgentActivity agentActivity = host.activity;
                int n = AgentActivity.BACKGROUND_COLOR;
                // The prompt goes to the agent activity through the panel's host, and the request
                // sheet is dismissed afterwards.
                agentActivity.sendPrompt(prompt);
                Dialog dialog = requestsPanel.sheetDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // When the panel has no composer, it is rebuilt with a full reload.
                if (requestsPanel.composer == null) {
                    requestsPanel.reloadAll();
                }
                return;
            }
        }
    }
}
