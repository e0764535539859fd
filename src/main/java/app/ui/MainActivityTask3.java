/*
 * Runnable that carries one of seven jobs, chosen by kind, over a shared set of untyped fields
 * that each branch casts to its own types. Kinds 0 and 3 call a repository, then post a follow-up
 * task to the UI thread with either the result or a fallback. Kinds 1, 2, 4 and the default first
 * check that the result still matches current state: the retry counter, the level counter or the
 * session id. Kind 2 either opens a joined group or builds a group preview dialog. Kind 5 merges
 * interaction counts into a cached post, and the default finishes a posted reply.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import java.util.LinkedHashMap;
import java.util.List;

public final class MainActivityTask3 implements Runnable {
    /**
     * Selects the branch in run. The five constructors either fix it to 0, 2 or 3 or take it from
     * the caller.
     */
    public final int kind;
    public final Object host;
    /**
     * Integer context whose meaning depends on kind: item position, retry or level counter to
     * compare, comment id, fallback post index, or key into postsById.
     */
    public final int index;
    public final Object payload;
    public final Object extra;
    public final Object text;

    @Override
    public final void run() {
        int kind = this.kind;
        int index = this.index;
        Object extra = this.extra;
        Object payload = this.payload;
        Object text = this.text;
        Object host = this.host;
        switch (kind) {
            case 0:
                {
                    ChatController controller = (ChatController)host;
                    ShareLinks links = (ShareLinks)payload;
                    String sessionId = (String)text;
                    int itemIndex = this.index;
                    SocialApi socialApi = (SocialApi)extra;
                    Activity activity = controller.activity;
                    try {
                        // Blocking request. The result, or the original links on failure, goes
                        // back to the UI thread in a DispatchTask2 of kind 0 or 1, so the UI is
                        // updated in both outcomes.
                        ExplanationResult result = controller.repository.requestExplanation(links, sessionId);
                        activity.runOnUiThread(new DispatchTask2(controller, itemIndex, socialApi, result, 0));
                    }
                    catch (InterruptedException ex) {
                        // Restores the interrupt flag so the calling thread can see it; no UI task
                        // is posted in this case.
                        Thread.currentThread().interrupt();
                    }
                    catch (Exception ex) {
                        Log.w("EchoMindEnhMore", "Native enhancement explanation failed", ex);
                        activity.runOnUiThread(new DispatchTask2(controller, itemIndex, socialApi, links, 1));
                    }
                    return;
                }
            case 1:
                {
                    MainActivity activity = (MainActivity)host;
                    View bar = (ProgressBar)payload;
                    TextView message = (TextView)text;
                    View button = (Button)extra;
                    // Runs only while beta is enabled and the retry counter has not moved since
                    // this task was created. A stale check, such as index 2 when retryCount is now
                    // 3, does nothing.
                    if (activity.betaEnabled && index == activity.retryCount) {
                        bar.setVisibility(View.GONE);
                        // Passes RGB 21, 128, 61, the same values kind 2 uses for the member
                        // status color.
                        androidx.activity.SharedHelpers.setColoredText(message, "Email confirmed. You can continue in EchoMind.", 21, 128, 61);
                        button.setEnabled(true);
                        activity.checkSession();
                    }
                    return;
                }
            case 2:
                {
                    MainActivity activity = (MainActivity)host;
                    String key = (String)text;
                    com.google.android.gms.internal.play_billing.u1_2 request = (com.google.android.gms.internal.play_billing.u1_2)payload;
                    DeepLink link = (DeepLink)extra;
                    int alphaLevel = activity.alphaLevel;
                    int requestIndex = this.index;
                    // Drops the result unless both the level counter and the session id still
                    // match the values captured when the request started, so a reply to an older
                    // request or from another account is ignored.
                    if (alphaLevel == requestIndex && key.equals(activity.settingsStore.getSessionId())) {
                        boolean isMember = request.a();
                        GroupSummary joinedGroup = (GroupSummary)request.c;
                        // Opens the group directly only when request.a() is true and authState is
                        // 3. Otherwise a preview dialog is built from the same request.
                        if (isMember && activity.authState == 3) {
                            activity.upsertAccount(joinedGroup);
                            activity.showTab(5);
                            // Switches to tab 5 before opening the thread, then passes on the deep
                            // link and counter.
                            activity.openGroupThread(joinedGroup, link, requestIndex);
                        }
                        else {
                            activity.getClass();
                            int joinLevel = request.b;
                            GroupSummary groupInfo = (GroupSummary)request.c;
                            String requestState = (String)request.d;
                            int memberCount = request.a;
                            // A blank group id, or an activity that is finishing, ends the task
                            // without showing anything.
                            if (!groupInfo.id.trim().isEmpty() && !activity.isFinishing()) {
                                Dialog existingDialog = activity.dialog;
                                // Only one group dialog is kept: a dialog that is still showing is
                                // dismissed before the new one replaces activity.dialog.
                                if (existingDialog != null && existingDialog.isShowing()) {
                                    activity.dialog.dismiss();
                                }
                                LinearLayout card = androidx.activity.SharedHelpers.newLinearLayout(activity, 1);
                                card.setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(2));
                                LinearLayout header = activity.createRow();
                                header.setGravity(16);
                                header.addView(activity.createGroupAvatar(groupInfo), new LinearLayout.LayoutParams(activity.dp(58), activity.dp(58)));
                                LinearLayout details = new LinearLayout(activity);
                                details.setOrientation(1);
                                details.setPadding(activity.dp(12), 0, 0, 0);
                                String groupName = groupInfo.name;
                                List members = groupInfo.members;
                                details.addView(activity.createStyledTextView(groupName, 19, activity.textColor, true));
                                // Singular only for exactly one: 1 gives "1 member" and 4 gives "4
                                // members".
                                String countText = new StringBuilder().append(memberCount).append(memberCount == 1 ? " member" : " members").toString();
                                int mutedColor = activity.mutedColor;
                                float smallSize = 13;
                                details.addView(activity.createStyledTextView(countText, smallSize, mutedColor, false));
                                header.addView(details, new LinearLayout.LayoutParams(0, -2, 1.0f));
                                card.addView(header);
                                // Label priority: request.a() true comes first, then a pending or
                                // rejected request state, else the public label. The color is
                                // green for the first case, red for rejected, and the accent color
                                // otherwise, so a pending request also uses the accent color.
                                String statusLabel = request.a() ? "Member" : ("pending".equals(requestState) ? "Request pending" : ("rejected".equals(requestState) ? "Request not approved" : "Public group"));
                                int statusColor = request.a() ? Color.rgb(21, 128, 61) : ("rejected".equals(requestState) ? Color.rgb(185, 28, 28) : activity.accentColor);
                                float captionSize = 12;
                                TextView badge = activity.createStyledTextView(statusLabel, captionSize, statusColor, true);
                                badge.setGravity(17);
                                badge.setPadding(activity.dp(9), activity.dp(5), activity.dp(9), activity.dp(5));
                                badge.setBackground(activity.roundedBackground(Color.rgb(239, 246, 255), Color.rgb(191, 219, 254), 14));
                                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                                badgeParams.topMargin = activity.dp(12);
                                card.addView(badge, badgeParams);
                                card.addView(activity.createHeader("Member preview"));
                                if (members.isEmpty()) {
                                    card.addView(activity.createStyledTextView("Member details are not available yet.", captionSize, activity.mutedColor, false));
                                }
                                else {
                                    // Lists at most six members. Each row gets a
                                    // FollowClickListener of kind 0 and a content description
                                    // naming its member.
                                    for (int memberIndex = 0; memberIndex < members.size() && memberIndex < 6; ++memberIndex) {
                                        MemberProfile member = (MemberProfile)members.get(memberIndex);
                                        TextView memberView = activity.createStyledTextView(member.displayName() + "  \u00b7  " + member.role, smallSize, activity.textColor, false);
                                        memberView.setPadding(0, activity.dp(5), 0, activity.dp(5));
                                        memberView.setOnClickListener(new FollowClickListener(activity, member, 0));
                                        memberView.setContentDescription("Open profile for " + member.displayName());
                                        card.addView(memberView);
                                    }
                                    // The remainder is counted from memberCount, not from the list
                                    // size. With memberCount 10 and 8 listed members, six rows are
                                    // shown and "+4 more members" is added.
                                    if (memberCount > Math.min(6, members.size())) {
                                        card.addView(activity.createStyledTextView("+" + (memberCount - Math.min(6, members.size())) + " more members", captionSize, activity.mutedColor, false));
                                    }
                                }
                                ViewGroup buttonRow = activity.createRow();
                                View qrButton = activity.createActionButton("QR", false);
                                View shareButton = activity.createActionButton("Share", false);
                                qrButton.setContentDescription("Show group QR code");
                                shareButton.setContentDescription("Share group link");
                                // Both buttons get the same group, with code 10 for QR and 11 for
                                // Share.
                                qrButton.setOnClickListener(new GroupMenuClickListener(activity, groupInfo, 10));
                                shareButton.setOnClickListener(new GroupMenuClickListener(activity, groupInfo, 11));
                                buttonRow.addView(qrButton, new LinearLayout.LayoutParams(0, activity.dp(42), 1.0f));
                                LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, activity.dp(42), 1.0f);
                                shareParams.leftMargin = activity.dp(6);
                                buttonRow.addView(shareButton, shareParams);
                                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                                rowParams.topMargin = activity.dp(12);
                                card.addView(buttonRow, rowParams);
                                // accessMessage is called twice, once for the visible text and
                                // once for the content description.
                                TextView admissionText = activity.createStyledTextView(activity.accessMessage(request), captionSize, activity.mutedColor, false);
                                admissionText.setPadding(0, activity.dp(10), 0, activity.dp(8));
                                admissionText.setContentDescription("Group admission status: ".concat(activity.accessMessage(request)));
                                card.addView(admissionText);
                                // Button text follows the same order as the badge: open, then
                                // pending, then request to join (or request again after a
                                // rejection) when authState is 3 and joinLevel is above zero, else
                                // sign in.
                                Button actionButton = activity.makeButton(request.a() ? "Open Group" : ("pending".equals(requestState) ? "Request Pending" : (activity.authState == 3 && joinLevel > 0 ? ("rejected".equals(requestState) ? "Request Again" : "Request to Join") : "Sign In to Join")));
                                actionButton.setContentDescription(request.a() ? "Open group conversation" : ("pending".equals(requestState) ? "Group join request pending" : (activity.authState == 3 && joinLevel > 0 ? "Send group join request" : "Sign in to request group membership")));
                                // A pending request leaves the button disabled, so it cannot be
                                // sent again.
                                actionButton.setEnabled(!"pending".equals(requestState));
                                Button joinButton;
                                MainActivity hostActivity;
                                JoinRequestClickListener joinListener = new JoinRequestClickListener(hostActivity = activity, request, groupInfo, link, requestIndex, joinButton = actionButton, admissionText);
                                View joinView = joinButton;
                                joinView.setOnClickListener(joinListener);
                                card.addView(joinView, new LinearLayout.LayoutParams(-1, hostActivity.dp(48)));
                                ScrollView scroll = new ScrollView(hostActivity);
                                scroll.addView(card);
                                // The card sits in a ScrollView so it can scroll if it is taller
                                // than the screen. Close has no listener, so it only dismisses the
                                // dialog.
                                AlertDialog dialog = new AlertDialog.Builder(hostActivity).setTitle("EchoMind Group").setView(scroll).setNegativeButton("Close", null).create();
                                // Stored on the activity so the next preview can dismiss it;
                                // DialogDismissCleanup of kind 1 runs when the dialog is
                                // dismissed.
                                hostActivity.dialog = dialog;
                                dialog.setOnDismissListener(new DialogDismissCleanup(hostActivity, dialog, 1));
                                dialog.show();
                            }
                        }
                    }
                    return;
                }
            case 3:
            {
                MainActivity activity = (MainActivity)host;
                InputPanelState panel = (InputPanelState)payload;
                Button button = (Button)extra;
                String label = (String)text;
                int inkColor = MainActivity.INK_COLOR;
                try {
                    // Network call with the comment id in index. On success it posts ActivityTask
                    // kind 19 with the returned counts. Any exception posts UiTask4 kind 13 with
                    // the panel, button and label.
                    CountAndFlag countAndFlag = activity.postRepository.likeComment(index);
                    activity.runOnUiThread(new ActivityTask((Object)activity, (Object)panel, (Object)countAndFlag, 19));
                } catch (Exception ex) {
                    activity.runOnUiThread(new UiTask4(activity, panel, button, label, 13));
                }
                return;
            }
            case 4:
            {
                MainActivity activity = (MainActivity)host;
                String key = (String)text;
                IndexedValue result = (IndexedValue)payload;
                CommentPanel panel = (CommentPanel)extra;
                // Ignored when the session has changed since the comment was sent.
                if (key.equals(activity.settingsStore.getSessionId())) {
                    int resultIndex = result.index;
                    PostPage post = result.value;
                    // A result index of zero or less falls back to this task's index. For example,
                    // result index 0 with task index 42 updates the comments of post 42.
                    activity.updatePostComments(resultIndex <= 0 ? index : resultIndex, result.count);
                    panel.input.setEnabled(true);
                    panel.sendButton.setText("Send");
                    panel.sendButton.setEnabled(true);
                    // The new comment is appended in place only when the result carries it and the
                    // panel's container is still attached. Otherwise handleMessageTap is called
                    // with the task index.
                    if (post != null && panel.container.getParent() != null) {
                        activity.addThreadedMessage(panel, post);
                        panel.statusText.setText("Comment posted.");
                        MainActivity.updateCommentsFooter(1, panel);
                    } else {
                        activity.handleMessageTap(index);
                    }
                }
                return;
            }
            case 5:
                {
                    MainActivity activity = (MainActivity)host;
                    InteractionState apiResult = (InteractionState)payload;
                    Button button = (Button)text;
                    CommentView action = (CommentView)extra;
                    LinkedHashMap posts = activity.postsById;
                    // postsById is keyed by the boxed index; a missing entry sends the update to
                    // the button instead.
                    Post post = (Post)posts.get(index);
                    if (post != null) {
                        int likes;
                        int favorites;
                        int shares;
                        // Each counter is taken from apiResult only when it is zero or more, along
                        // with its flag. A negative value keeps the cached count and flag. For
                        // example, likes -1 keeps post.likes and post.liked, while favorites 3
                        // replaces both favorite fields. A null apiResult puts the same post back,
                        // and every other field is copied unchanged.
                        posts.put(index, apiResult == null ? post : new Post(post.postId, post.userId, post.username, post.author, post.content, post.createdAt, post.relativeTime, post.visibility, post.avatarUrl, post.avatarSeed, post.following, post.friend, post.followDirect, post.isFollowing, post.media, post.quote, post.linkPreview, post.topComment, (likes = apiResult.likes) >= 0 ? likes : post.likes, (favorites = apiResult.favorites) >= 0 ? favorites : post.favorites, (shares = apiResult.shares) >= 0 ? shares : post.shares, post.forwards, post.commentCount, likes >= 0 ? apiResult.liked : post.liked, favorites >= 0 ? apiResult.favorited : post.favorited, shares >= 0 ? apiResult.shared : post.shared, post.forwarded, post.enhancements, post.enhancementLanguages, post.enhancementAutoFetch, post.gameShare));
                        activity.renderTimeline(false);
                    } else {
                        // The post is not cached: restyle the button straight from the result and
                        // re-enable it at full opacity.
                        activity.styleActionButton(button, action, apiResult);
                        button.setEnabled(true);
                        button.setAlpha(1.0f);
                    }
                    TextView titleText = activity.titleText;
                    // Writes a status line only for the action that was performed, and only when
                    // its count is valid. For SHARE with shares 5 the text is "Share recorded.
                    // Shares: 5."
                    if (titleText != null && apiResult != null) {
                        int shares = apiResult.shares;
                        int favorites = apiResult.favorites;
                        int likes = apiResult.likes;
                        if (action == CommentView.LIKE && likes >= 0) {
                            titleText.setText(new StringBuilder().append(apiResult.liked ? "Liked" : "Unliked").append(" post. Likes: ").append(likes).append(".").toString());
                        } else if (action == CommentView.FAVORITE && favorites >= 0) {
                            titleText.setText(new StringBuilder().append(apiResult.favorited ? "Saved favorite" : "Removed favorite").append(". Favorites: ").append(favorites).append(".").toString());
                        } else if (action == CommentView.SHARE && shares >= 0) {
                            titleText.setText("Share recorded. Shares: " + shares + ".");
                        }
                    }
                    return;
                }
            default:
                {
                    MainActivity activity = (MainActivity)host;
                    String key = (String)text;
                    IndexedValue result = (IndexedValue)payload;
                    InputPanelState panel = (InputPanelState)extra;
                    // Ignored when the session has changed since the reply was sent.
                    if (key.equals(activity.settingsStore.getSessionId())) {
                        int resultIndex = result.index;
                        // The test is reversed from kind 4 but has the same effect: a positive
                        // result index wins, otherwise the task index is used.
                        activity.updatePostComments(resultIndex > 0 ? resultIndex : index, result.count);
                        // The panel is reset only if its bubble is still attached; the comment
                        // count above is updated either way.
                        if (MainActivity.isBubbleAttached(panel)) {
                            panel.listening = false;
                            panel.inputField.setEnabled(true);
                            panel.sendButton.setEnabled(true);
                            panel.cancelButton.setEnabled(true);
                            panel.sendButton.setText("Send");
                            panel.counterText.setText("Reply posted.");
                            PostPage post = result.value;
                            if (post != null) {
                                activity.addThreadedMessage(panel.host, post);
                            }
                            // The footer is hidden and replies are reloaded with true after the
                            // new message is added.
                            panel.footer.setVisibility(View.GONE);
                            activity.loadReplies(panel, true);
                        }
                    }
                    return;
                }
        }
    }

    /**
     * General form where the caller passes the kind. text is typed as TextView, which kind 1 and
     * kind 5 cast it to.
     */
    public MainActivityTask3(MainActivity activity, int index, Object payload, TextView text, Object extra, int kind) {
        this.kind = kind;
        this.host = activity;
        this.index = index;
        this.payload = payload;
        this.text = text;
        this.extra = extra;
    }

    /**
     * Explanation request, always kind 0.
     */
    public MainActivityTask3(ChatController host, ShareLinks payload, String text, int index, SocialApi extra) {
        this.kind = 0;
        this.host = host;
        this.payload = payload;
        this.text = text;
        this.index = index;
        this.extra = extra;
    }

    /**
     * Comment like request, always kind 3. The IconButton is stored in extra and cast to Button in
     * run.
     */
    public MainActivityTask3(MainActivity host, int index, InputPanelState payload, IconButton extra, String text) {
        this.kind = 3;
        this.host = host;
        this.index = index;
        this.payload = payload;
        this.extra = extra;
        this.text = text;
    }

    /**
     * Group join result, always kind 2. index is the level counter compared with alphaLevel.
     */
    public MainActivityTask3(MainActivity host, int index, String text, com.google.android.gms.internal.play_billing.u1_2 payload, DeepLink extra) {
        this.kind = 2;
        this.host = host;
        this.index = index;
        this.text = text;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Form that takes a session id in text and an IndexedValue payload, the way kind 4 and the
     * default branch read them.
     */
    public MainActivityTask3(MainActivity activity, String text, IndexedValue payload, int index, Object extra, int kind) {
        this.kind = kind;
        this.host = activity;
        this.text = text;
        this.payload = payload;
        this.index = index;
        this.extra = extra;
    }
}
