/*
 * Runnable that carries out one of several follow-ups chosen by mode, with a host and three
 * untyped payloads whose types depend on that mode. Each case casts the payloads back to what its
 * creator stored, so a constructor and the mode it sets must agree; a mismatch fails with
 * ClassCastException at run time. The cases cover invitation loading, cleanup after blocking a
 * user, group and comment feedback, purchase results, and attachment creation and deletion on the
 * agent screen. Cases 0, 6 and 7 post their results back through runOnUiThread or the activity's
 * mainHandler instead of updating views directly.
 */
package app.ui;

import android.view.View;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.billing.AnalyticsLogger;
import g0.g_2;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

import app.agent.ui.AgentException;
import app.agent.ui.AgentMessage;
import app.agent.ui.Attachment;
import app.agent.ui.ListUpdateTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DispatchTask implements Runnable {
    // Selects which action run() performs; the payload fields are interpreted per mode.
    public final int mode;
    public final Object host;
    public final Object payloadA;
    public final Object payloadB;
    public final Object payloadC;

    /**
     * Mode 4: the dialog becomes host, the error goes in payloadB and the error view in payloadC,
     * which is the layout case 4 reads back. The activity argument is not stored.
     */
    public DispatchTask(MainActivity activity, AlertDialog dialog, Button deleteButton, TextView errorView, Exception error) {
        this.mode = 4;
        this.host = dialog;
        this.payloadA = deleteButton;
        this.payloadC = errorView;
        this.payloadB = error;
    }

    /**
     * Mode 3 uses the same payload layout: invite in payloadA, error in payloadB and note view in
     * payloadC.
     */
    public DispatchTask(MainActivity activity, StampedText invite, TextView noteView, Exception error) {
        this.mode = 3;
        this.host = activity;
        this.payloadA = invite;
        this.payloadC = noteView;
        this.payloadB = error;
    }

    public DispatchTask(Object host, Object payloadA, Object payloadB, Object payloadC, int mode) {
        this.mode = mode;
        this.host = host;
        this.payloadA = payloadA;
        this.payloadB = payloadB;
        this.payloadC = payloadC;
    }

    @Override
    public final void run() {
        switch (mode) {
            // The usage is loaded on whichever thread runs this task. Either the loaded data or
            // the error is then posted with runOnUiThread, so only those follow-up tasks touch
            // views.
            case 0: {
                MainActivity outer = (MainActivity) host;
                InviteCode i = (InviteCode) payloadA;
                LinearLayout journalContainer2 = (LinearLayout) payloadB;
                TextView noteView2 = (TextView) payloadC;
                try {
                    androidx.datastore.preferences.protobuf.k_2 loaded = outer.socialRepository.loadInvitationUsage(i);
                    outer.runOnUiThread(new CommentUpdateTask(outer, journalContainer2, loaded, 1));
                } catch (Exception error) {
                    outer.runOnUiThread(new LocationParcel(outer, noteView2, error, 22));
                }
                return;
            }
            case 1: {
                MainActivity outer2 = (MainActivity) host;
                Dialog progressDialog = (AlertDialog) payloadA;
                CountAndFlag removal = (CountAndFlag) payloadB;
                String displayIdentity = (String) payloadC;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // removal.count is the blocked user's id; removal.active chooses the
                // already-blocked message below.
                int targetUserId = removal.count;
                ArrayList<ChatMessage3> postList = outer2.groupMessages;
                ArrayList<FriendRequest> requestList = outer2.sentFriendRequests;
                ArrayList<FriendRequest> requestList2 = outer2.friendRequests;
                ArrayList<SenderInfo> senderList = outer2.friends;
                // Keys are collected first and removed afterwards, because removing from the map
                // while iterating its entry set would throw ConcurrentModificationException.
                ArrayList<Integer> matches = new ArrayList<>();
                LinkedHashMap<Integer, Post> postById = outer2.postsById;
                for (Map.Entry<Integer, Post> entry : postById.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().userId == targetUserId) {
                        matches.add(entry.getKey());
                    }
                }
                for (Integer id2 : matches) {
                    postById.remove(id2);
                }
                // These index loops run from the end, so a removal does not shift an unvisited
                // element into the current slot.
                for (int i2 = senderList.size() - 1; i2 >= 0; i2--) {
                    if (senderList.get(i2).id == targetUserId) {
                        senderList.remove(i2);
                    }
                }
                // Requests are matched by username, ignoring case, and only when a display
                // identity was given. displayIdentity must not be null.
                if (!displayIdentity.isEmpty()) {
                    for (int i3 = requestList2.size() - 1; i3 >= 0; i3--) {
                        if (displayIdentity.equalsIgnoreCase(requestList2.get(i3).username)) {
                            requestList2.remove(i3);
                        }
                    }
                    for (int i4 = requestList.size() - 1; i4 >= 0; i4--) {
                        if (displayIdentity.equalsIgnoreCase(requestList.get(i4).username)) {
                            requestList.remove(i4);
                        }
                    }
                }
                for (int i5 = postList.size() - 1; i5 >= 0; i5--) {
                    ChatMessage3 msg = postList.get(i5);
                    if (msg != null && msg.senderId == targetUserId) {
                        postList.remove(i5);
                    }
                }
                // Persists the filtered friend and request lists. The filtered message list is
                // saved only when a group is active.
                outer2.apiClient.saveFriendsPage(new SocialApi(senderList, requestList2, requestList));
                if (outer2.activeGroup != null) {
                    outer2.groupStore.saveGroupMessages(outer2.activeGroup.id, postList);
                }
                // An open direct thread with this user is dropped, and the DM view is reset to its
                // list state.
                if (outer2.dmThread != null && outer2.dmThread.id == targetUserId) {
                    outer2.dmThread = null;
                    outer2.dmMessages.clear();
                    outer2.dmThreadKind = "list";
                }
                outer2.profileApi.clearSocialCache();
                if (outer2.activeDialog != null && outer2.activeDialog.isShowing()) {
                    outer2.activeDialog.dismiss();
                }
                // Only the screen currently shown is redrawn: the timeline for mode 1, tab 4 for
                // mode 4 and the thread for mode 5.
                if (outer2.screenMode == 1) {
                    outer2.renderTimeline(true);
                } else if (outer2.screenMode == 4) {
                    outer2.showTab(4);
                } else if (outer2.screenMode == 5) {
                    outer2.loadThreadIfNeeded();
                }
                outer2.removePendingSends(targetUserId);
                if (!displayIdentity.isEmpty()) {
                    // The new entry is prepended, so the most recent block is listed first.
                    outer2.blockedUsers.add(0, new TrimmedLabel(targetUserId, displayIdentity));
                }
                outer2.blockListCurrent = false;
                outer2.renderBlockedUsers();
                outer2.refreshNotificationBadges(true);
                // localize receives an English text and two translations. removal.active selects
                // the already-blocked wording over the plain confirmation.
                String message = removal.active
                    ? outer2.localize("This user is already blocked.", "\u6b64\u7528\u6237\u5df2\u88ab\u5c4f\u853d\u3002", "\u3053\u306e\u30e6\u30fc\u30b6\u30fc\u306f\u3059\u3067\u306b\u30d6\u30ed\u30c3\u30af\u3055\u308c\u3066\u3044\u307e\u3059\u3002")
                    : outer2.localize("User blocked.", "\u7528\u6237\u5df2\u5c4f\u853d\u3002", "\u30e6\u30fc\u30b6\u30fc\u3092\u30d6\u30ed\u30c3\u30af\u3057\u307e\u3057\u305f\u3002");
                Toast.makeText(outer2, message, Toast.LENGTH_SHORT).show();
                return;
            }
            case 2: {
                MainActivity outer = (MainActivity) host;
                GroupSummary g = (GroupSummary) payloadA;
                PendingResult result = (PendingResult) payloadB;
                String menuTitle = (String) payloadC;
                outer.onGroupUpdated(g, result, menuTitle);
                return;
            }
            case 3: {
                MainActivity outer = (MainActivity) host;
                StampedText i = (StampedText) payloadA;
                TextView noteView = (TextView) payloadC;
                Exception error = (Exception) payloadB;
                // The error is shown only while the session identified by i is still current, so a
                // late failure from an older invitation request cannot overwrite newer text.
                if (outer.isSessionCurrent(i)) {
                    androidx.activity.SharedHelpers.setColoredText(noteView, MainActivity.errorMessage3(error, "Invitation update failed."), 185, 28, 28);
                }
                return;
            }
            case 4: {
                AlertDialog progressDialog2 = (AlertDialog) host;
                Button deleteButton = (Button) payloadA;
                TextView errorView = (TextView) payloadC;
                Exception error2 = (Exception) payloadB;
                // Feedback is applied only while the dialog is still open. Delete and the negative
                // button (-2 is AlertDialog.BUTTON_NEGATIVE) are re-enabled so the user can retry
                // or close.
                if (progressDialog2.isShowing()) {
                    deleteButton.setEnabled(true);
                    deleteButton.setText("Delete");
                    progressDialog2.getButton(-2).setEnabled(true);
                    errorView.setText(MainActivity.errorMessage(error2, "Could not delete this comment."));
                    errorView.setVisibility(View.VISIBLE);
                }
                return;
            }
            case 5: {
                PurchaseFlow manager = (PurchaseFlow) host;
                g_2 update = (g_2) payloadA;
                AnalyticsLogger analytics = (AnalyticsLogger) payloadC;
                List purchases = (List) payloadB;
                // Nothing changes unless the manager is ready. When update.a is 0, an empty or
                // null purchase list sets blocked and logs verification_retry, and a non-empty one
                // is processed. A value of 1 logs canceled, and any other value logs
                // store_unavailable; these last two also clear the pending SKU and token.
                if (manager.isReady()) {
                    manager.disabled = false;
                    if (update.a == 0) {
                        if (purchases == null || purchases.isEmpty()) {
                            manager.blocked = true;
                            analytics.log("verification_retry");
                        } else {
                            manager.processPurchases(purchases);
                        }
                    } else if (update.a == 1) {
                        manager.pendingSku = null;
                        manager.pendingToken = null;
                        analytics.log("canceled");
                    } else {
                        manager.pendingSku = null;
                        manager.pendingToken = null;
                        analytics.log("store_unavailable");
                    }
                }
                return;
            }
            case 6: {
                AgentActivity outer = (AgentActivity) host;
                Uri uri = (Uri) payloadA;
                CompanionHudSender hud = (CompanionHudSender) payloadB;
                String prompt = (String) payloadC;
                Handler handler = outer.mainHandler;
                File file = null;
                try {
                    // file is captured as soon as the message exists, so the failure task also
                    // receives it when validation rejects the message. It stays null if
                    // createMessage itself throws.
                    AgentMessage message = outer.createMessage(uri, hud.lastText, prompt);
                    file = message.file;
                    String error2 = outer.validateMessage(outer.conversationId, message);
                    // validateMessage reports problems as a non-empty string. Throwing sends that
                    // string down the same error path as any exception from message creation.
                    if (!error2.isEmpty()) {
                        throw new AgentException(error2);
                    }
                    handler.post(new ListUpdateTask(outer, message, 0));
                } catch (Exception error) {
                    handler.post(new CommentUpdateTask(outer, file, error, 16));
                }
                return;
            }
            case 7: {
                AgentActivity outer2 = (AgentActivity) host;
                ArrayList<Attachment> attachments = (ArrayList<Attachment>) payloadA;
                HashMap<String, String> threads = (HashMap<String, String>) payloadC;
                String currentId = (String) payloadB;
                ArrayList<Attachment> remaining = new ArrayList<>();
                // Each attachment is tried on its own: success removes it from pendingAttachments,
                // failure keeps it in remaining, and one failure does not stop the rest.
                for (Attachment attachment : attachments) {
                    try {
                        // When sessionState.enabled is set, the attachment is detached from the
                        // draft for currentId; otherwise it is deleted outright.
                        if (outer2.sessionState.enabled) {
                            outer2.apiClient.removeAttachmentDraft(currentId, attachment.id);
                        } else {
                            outer2.apiClient.deleteAttachment(attachment.id);
                        }
                        outer2.pendingAttachments.remove(attachment.id);
                    } catch (HttpErrorException httpError) {
                        // Already gone on the server: drop it locally as well.
                        if (httpError.code == 404) {
                            outer2.pendingAttachments.remove(attachment.id);
                        } else {
                            remaining.add(attachment);
                        }
                    } catch (Exception ignored) {
                        remaining.add(attachment);
                    }
                }
                // The list of attachments still left, together with threads, goes back to the main
                // thread in a single mode-21 task.
                outer2.mainHandler.post(new CommentUpdateTask(outer2, remaining, threads, 21));
                return;
            }
            default: {
                AgentActivity outer3 = (AgentActivity) host;
                Exception error3 = (Exception) payloadA;
                Attachment attachment2 = (Attachment) payloadB;
                Runnable follow = (Runnable) payloadC;
                // A null error3 means success. Nothing runs once the activity is destroyed;
                // otherwise busy state, the attachment list and progress are reset on both
                // outcomes.
                if (!outer3.destroyed) {
                    outer3.setBusy(false);
                    if (error3 == null) {
                        outer3.pendingAttachments.remove(attachment2.id);
                        follow.run();
                        outer3.showStatus("", false);
                    } else {
                        // On failure the attachment stays pending, and the describeError text is
                        // shown with the string at label 57 passed along.
                        outer3.showMessage(outer3.describeError(error3, outer3.strings.getLabel(57)));
                    }
                    outer3.renderAttachments();
                    outer3.hideProgress();
                }
            }
        }
    }
}
