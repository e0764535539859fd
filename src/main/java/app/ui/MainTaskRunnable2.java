/*
 * Runs one of five invitation, group-join, reaction and comment-edit jobs for MainActivity, chosen
 * by kind, which each constructor fixes. Kinds 0, 2, 3 and 4 make a repository or request call and
 * hand the outcome, success or exception, to a UI-thread task through runOnUiThread. Kind 1 is the
 * UI-thread follow-up for kind 0 and updates the invite views directly. The generic fields hold
 * different types per kind, so each branch casts them back in the order its constructor stored
 * them.
 */
package app.ui;

import android.view.View;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.ApiResponse;
import art.lazying.echomind.MainActivity;

public final class MainTaskRunnable2 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int id;
    /**
     * payload, label, data and extra are untyped slots whose meaning depends on kind. For example,
     * payload is a ProgressBar for kinds 0 and 1 but the AlertDialog for kind 4.
     */
    public final Object payload;
    public final Object label;
    public final Object data;
    public final Button primaryButton;
    public final Object extra;

    /**
     * Kind 0 loads the invitation for inviteCode. loadReq is kept as id and later compared with
     * retryCount in kind 1.
     */
    public MainTaskRunnable2(MainActivity activity, String inviteCode, int loadReq, ProgressBar bar, TextView status,
                            Button joinButton, Button declineButton) {
        kind = 0;
        this.activity = activity;
        data = inviteCode;
        id = loadReq;
        payload = bar;
        label = status;
        primaryButton = joinButton;
        extra = declineButton;
    }

    public MainTaskRunnable2(MainActivity activity, int req, ProgressBar bar, TextView status, InviteInfo invite, Button joinButton, Button declineButton) {
        kind = 1;
        this.activity = activity;
        id = req;
        payload = bar;
        label = status;
        data = invite;
        primaryButton = joinButton;
        extra = declineButton;
    }

    /**
     * Kind 2 joins the group read from joinRequest, with the DeepLink kept in extra for the
     * follow-up tasks.
     */
    public MainTaskRunnable2(MainActivity activity, com.google.android.gms.internal.play_billing.u1_2 joinRequest, StampedText invitation, DeepLink group, int req, Button joinButton, TextView status) {
        kind = 2;
        this.activity = activity;
        data = joinRequest;
        payload = invitation;
        extra = group;
        id = req;
        primaryButton = joinButton;
        label = status;
    }

    public MainTaskRunnable2(MainActivity activity, PostReactionRequest request, int req, Button joinButton, CommentView textView, Post post, CharSequence flag) {
        kind = 3;
        this.activity = activity;
        data = request;
        id = req;
        primaryButton = joinButton;
        payload = textView;
        label = post;
        extra = flag;
    }

    /**
     * Kind 4 edits comment commentId to body; here id is a comment id, not a request counter.
     */
    public MainTaskRunnable2(MainActivity activity, int commentId, String body, AlertDialog dialog, EditText commentEdit, Button saveButton, TextView status) {
        kind = 4;
        this.activity = activity;
        id = commentId;
        data = body;
        payload = dialog;
        extra = commentEdit;
        primaryButton = saveButton;
        label = status;
    }

    @Override
    public final void run() {
        Object label = this.label;
        Object extra = this.extra;
        Object payload = this.payload;
        Object data = this.data;

        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                String inviteCode = (String) data;
                int req = id;
                ProgressBar bar = (ProgressBar) payload;
                TextView status = (TextView) label;
                Button joinButton = primaryButton;
                Button declineButton = (Button) extra;

                // Kind 0 fetches the invitation and chains a kind 1 task with the same views to
                // show it. On failure, EmailConfirmRunnable of kind 1 shows the exception message,
                // trimmed, or a fixed fallback when the message is null or blank.
                try {
                    InviteInfo invite = activity.socialRepository.fetchInvitation(inviteCode);
                    activity.runOnUiThread(new MainTaskRunnable2(activity, req, bar, status, invite, joinButton, declineButton));
                } catch (Exception e) {
                    String message = e.getMessage() != null && !e.getMessage().trim().isEmpty()
                            ? e.getMessage().trim() : "Invitation could not be loaded.";
                    activity.runOnUiThread(new EmailConfirmRunnable(activity, req, bar, status, message, joinButton, 1));
                }
                return;
            }

            case 1: {
                ProgressBar bar = (ProgressBar) payload;
                TextView status = (TextView) label;
                InviteInfo invite = (InviteInfo) data;
                Button declineButton = (Button) extra;
                MainActivity activity = this.activity;

                // Nothing changes when beta is off or when req no longer equals retryCount, so a
                // reply whose id is no longer current leaves the views untouched.
                if (activity.betaEnabled) {
                    int req = this.id;
                    if (req == activity.retryCount) {
                        bar.setVisibility(View.GONE);
                        String description = MainActivity.describeInvitation(invite);
                        String activeGroupNumber = invite.source;
                        status.setText(description);

                        // The text is green when the invite has a selection and red otherwise; the
                        // decline button is enabled on the same condition.
                        int textColor = invite.hasSelection() ? Color.rgb(21, 128, 61) : Color.rgb(185, 28, 28);
                        status.setTextColor(textColor);

                        Button joinButton = primaryButton;
                        joinButton.setEnabled(true);
                        declineButton.setEnabled(invite.hasSelection());
                        declineButton.setOnClickListener(new NavigationClickListener(activity, invite, 0));

                        boolean ready = invite.ready;
                        // When ready and authState is 3, the status shows invite.source, or a
                        // localized default when it is empty; the decline button is hidden and
                        // ActionClickListener3 of kind 1 takes join clicks. When ready in any
                        // other auth state, the join button gets NavigationClickListener of kind
                        // 1. When not ready, its listener is left as it was.
                        if (ready && activity.authState == 3) {
                            status.setText(activeGroupNumber.isEmpty()
                                    ? activity.localize("Join this group with your current account.", "用当前账号加入此群聊。", "現在のアカウントでこのグループに参加します。")
                                    : activeGroupNumber);

                            status.setTextColor(activity.mutedColor);
                            declineButton.setVisibility(View.GONE);
                            joinButton.setText(activity.localize("Join group", "加入群聊", "グループに参加"));
                            joinButton.setOnClickListener(new ActionClickListener3(activity, invite, req, status, joinButton, 1));
                        } else if (ready) {
                            joinButton.setOnClickListener(new NavigationClickListener(activity, invite, 1));
                        }
                    }
                }
                return;
            }

            case 2: {
                com.google.android.gms.internal.play_billing.u1_2 joinRequest = (com.google.android.gms.internal.play_billing.u1_2) data;
                GroupSummary group = (GroupSummary) joinRequest.c;
                StampedText invitation = (StampedText) payload;
                DeepLink activeGroup = (DeepLink) extra;
                int req = id;
                Button joinButton = primaryButton;
                MainActivity activity = this.activity;
                TextView status = (TextView) label;

                try {
                    // Kind 2 joins by group id. Success and failure each go to their own UI-thread
                    // task with the same views, and failures are also logged with the group id.
                    PendingResult record = activity.groupStore.joinGroup(group.id);
                    GroupActionTask task = new GroupActionTask(activity, invitation, record, joinRequest, activeGroup, req, joinButton, status);
                    activity.runOnUiThread(task);
                } catch (Exception e) {
                    Log.w("EchoMindNative", "Group join request failed for group=" + group.id, e);
                    activity.runOnUiThread(new ActionTask(activity, invitation, joinButton, joinRequest, status, e, 4));
                }
                return;
            }

            case 3: {
                MainActivity activity = this.activity;
                Button joinButton = primaryButton;
                int req = id;
                CommentView textView = (CommentView) payload;
                Post post = (Post) label;
                CharSequence flag = (CharSequence) extra;
                PostReactionRequest request = (PostReactionRequest) data;

                try {
                    // Kind 3 runs the reaction request. On failure, BackgroundTask receives the
                    // post and flag in place of a result.
                    InteractionState result = request.execute();
                    activity.runOnUiThread(new MainActivityTask3(activity, req, result, joinButton, textView, 5));
                } catch (Exception e) {
                    activity.runOnUiThread(new BackgroundTask(activity, post, req, joinButton, flag, textView));
                }
                return;
            }

            default: {
                MainActivity activity = this.activity;
                int req = id;
                String body = (String) data;
                AlertDialog dialog = (AlertDialog) payload;
                EditText commentEdit = (EditText) extra;
                Button saveButton = primaryButton;
                TextView status = (TextView) label;

                try {
                    // Kind 4, in the default branch, sends the edited body for comment id req. The
                    // response, or the exception after it is logged, is handed to a UI-thread task
                    // together with the dialog.
                    ApiResponse response = activity.postRepository.editComment(req, body);
                    activity.runOnUiThread(new CommentUpdateTask(activity, response, dialog, 3));
                } catch (Exception e) {
                    Log.w("EchoMindNative", "Comment edit failed for comment=" + req, e);
                    activity.runOnUiThread(new UiTask5(activity, dialog, commentEdit, saveButton, status, e));
                }
            }
        }
    }
}
