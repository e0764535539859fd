/*
 * Packs one of many screen or network jobs into a Runnable whose kind number picks a branch of
 * run(), with target, payload and extra carrying that job's inputs as untyped objects that the
 * branch casts back. Branches that call a server or fetch an image do that work first and then
 * post a follow-up Runnable through runOnUiThread. That follow-up is often another ActivityTask
 * whose kind continues the flow, as 3 posts 9, 10 posts 5 and 24 posts 28. Several UI branches
 * first check that the activity still shows the same dialog, profile, session or thread, so late
 * results are dropped. Any throwable escaping a branch is rethrown unchanged.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.GameActivity;
import art.lazying.echomind.MainActivity;

import app.reward.RewardPresentationState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import httputil.Requests;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;

/** Runs one of several UI or background tasks, chosen by {@code kind}. */
public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 28 have their own case, and any other value,
     * negative ones included, runs the default branch.
     */
    public final int kind;
    /**
     * Usually the MainActivity the branch works on, but a ChatController in kind 0, a GameActivity
     * in kind 1, a Bitmap in kind 11 and a Button in kind 18.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * Builds a kind 18 task that re-enables the button and writes the invitation's status into the
     * text view.
     */
    public ActivityTask(MainActivity activity, Button control, InviteInfo state, TextView info) {
        this.kind = 18;
        this.target = control;
        this.payload = state;
        this.extra = info;
    }

    /** The second argument is stored as {@code extra}, the third as {@code payload}. */
    public ActivityTask(MainActivity activity, Object extra, Object payload, int kind) {
        this.kind = kind;
        this.target = activity;
        // Example: kind 24 calls new ActivityTask(activity, layout, error, 28) and lands here, so
        // the layout becomes extra and the error becomes payload, which is the order kind 28 reads
        // them in.
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Keeps the arguments in field order. The MainActivity overload is more specific, so callers
     * holding a MainActivity cast it to Object to reach this constructor, as kinds 3 and 10 do.
     */
    public ActivityTask(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override public void run() {
            // Wrapping the whole switch lets rethrow pass checked exceptions out of run(), which
            // cannot declare them.
            try {
                switch (kind) {
                    case 0:
                    ChatController chatController_0 = (ChatController) target;
IconButton actionButton_0 = (IconButton) payload;
LinearLayout linearLayout_0 = (LinearLayout) extra;
// Stops when the chat is cancelled or the button is no longer a child of this row, so no delegate
// is set for a detached button.
if (chatController_0.cancelled || actionButton_0.getParent() != linearLayout_0) {
    return;
}
final ViewParent parent = linearLayout_0.getParent();
if (!(parent instanceof ViewGroup)) {
    return;
}
final ViewGroup parentGroup = (ViewGroup) parent;
// Converts the button's own drawing rectangle into the parent's coordinates, which is the space
// TouchDelegate uses for its hit area.
Rect bounds = new Rect();
actionButton_0.getDrawingRect(bounds);
parentGroup.offsetDescendantRectToMyCoords(actionButton_0, bounds);
// Calls centerWithin once per axis, each time with 48 dp: first with the parent's width, then with
// its height, before the rectangle becomes the touch area.
ChatController.centerWithin(bounds, true, chatController_0.dp(48), parentGroup.getWidth());
ChatController.centerWithin(bounds, false, chatController_0.dp(48), parentGroup.getHeight());
// A ViewGroup holds a single touch delegate, so this replaces any delegate set earlier on the
// parent.
parentGroup.setTouchDelegate(new TouchDelegate(bounds, actionButton_0));
                        break;
                    case 1:
                    GameActivity gameActivity = (GameActivity) target;
GameConfig config = (GameConfig) payload;
GameSession session = (GameSession) extra;
// Stores the config and session on the activity before it clears the busy message and starts the
// round.
gameActivity.history = config;
gameActivity.roundSet = session;
gameActivity.setBusy("Round set ready.", false);
gameActivity.startRound();
                        break;
                    case 2:
                    MainActivity mainActivity = (MainActivity) target;
ChatMessage3 message = (ChatMessage3) payload;
String language = (String) extra;
// Normalizes once, so the later checks and the request key all use the same form of the language.
String normalizedLanguage = EchoMindRepository.normalizeLanguage(language);
JSONArray enhancements = message.enhancements;
int messageId = message.messageId;
// Only messages with a positive id are enhanced; an id of zero or below returns here.
if (messageId <= 0) {
    return;
}
// Returns only when an enhancement for this language exists and is not stale; a stale one falls
// through and is requested again.
if (MainActivity.hasEnhancement(normalizedLanguage, enhancements) && !MainActivity.isEnhancementStale(normalizedLanguage, enhancements)) {
    return;
}
if (!mainActivity.readEnhancementLanguages().contains(normalizedLanguage)) {
    return;
}
if (!mainActivity.canEnhance(message)) {
    return;
}
// Asks shouldSendRequest with the id, the scope "group" and the language; false ends the task
// here.
if (!mainActivity.shouldSendRequest(messageId, "group", normalizedLanguage)) {
    return;
}
boolean sent = mainActivity.forwardToLanguage(message, normalizedLanguage, false);
// If forwarding fails, the key for this id, scope and language is removed from the pending-request
// map, so a later call can try again.
if (!sent) {
    ((LinkedHashMap) mainActivity.enhancementRequests.requests).remove(EnhancementKey.of(messageId, "group", normalizedLanguage));
}
                        break;
                    case 3:
                    MainActivity activity = (MainActivity) target;
SenderInfo friendThread_0 = (SenderInfo) payload;
ArrayList initialMessages = (ArrayList) extra;
try {
    // On success this posts a UiTask4 of kind 7 with the batch and the initial messages. On
    // failure it posts kind 9 with the thread and the exception.
    ItemBatch result = activity.apiClient.openDm(friendThread_0);
    activity.runOnUiThread(new UiTask4(activity, friendThread_0, result, initialMessages, 7));
} catch (Exception e) {
    Log.w("EchoMindNative", "Native DM open fallback failed", e);
    // The Object casts select the field-order constructor, so kind 9 reads the thread from payload
    // and the exception from extra.
    activity.runOnUiThread(new ActivityTask((Object) activity, (Object) friendThread_0, (Object) e, 9));
}
                        break;
                    case 4:
                    MainActivity mainActivity_0 = (MainActivity) target;
String action = (String) payload;
int requestId = ((FriendRequest) extra).requestId;
try {
    // Example: "accept" goes to the accept endpoint and "reject" to the reject endpoint. Any other
    // action, null included, falls through to cancel.
    if ("accept".equals(action)) {
        mainActivity_0.apiClient.respondToRequest(requestId, "/api/friends/accept", "Friend request was not accepted.");
    } else if ("reject".equals(action)) {
        mainActivity_0.apiClient.respondToRequest(requestId, "/api/friends/reject", "Friend request was not rejected.");
    } else {
        mainActivity_0.apiClient.respondToRequest(requestId, "/api/friends/cancel", "Friend request was not canceled.");
    }
    // The UI follow-up is posted only after respondToRequest returned without throwing.
    mainActivity_0.runOnUiThread(new MainActivityTask2(mainActivity_0, 21));
} catch (Exception e) {
    Log.w("EchoMindNative", "Native friend request action failed", e);
    mainActivity_0.runOnUiThread(new ErrorDispatchTask(mainActivity_0, e, 6));
}
                        break;
                    case 5:
                    MainActivity mainActivity_1 = (MainActivity) target;
GroupSummary groupSummary_0 = (GroupSummary) payload;
PendingResult result_0 = (PendingResult) extra;
mainActivity_1.onGroupUpdated(groupSummary_0, result_0, "Group logo updated.");
                        break;
                    case 6:
                    MainActivity mainActivity_2 = (MainActivity) target;
ShareLinks shareLinks = (ShareLinks) payload;
ImageView imageView = (ImageView) extra;
Bitmap bitmap = null;
OkHttpClient httpClient = HttpClientHolder.httpClient;
// Only URLs that isShareImageUrl accepts are fetched. Otherwise bitmap stays null, and that null
// result is still posted.
if (ShareLinks.isShareImageUrl(shareLinks.url, shareLinks.title)) {
    try {
        RewardPresentationState builder = new RewardPresentationState(14);
        builder.setUrl(shareLinks.url);
        // The Accept header names the same three image types that the MIME check below allows.
        builder.setHeader("Accept", "image/png,image/jpeg,image/webp");
        AccountStore request = builder.buildRequest();
        try (Response response_0 = httpClient.newCall(Requests.toOkHttp(request)).execute()) {
            ResponseBody body = response_0.body();
            // OkHttp reports -1 when the length is unknown, and -1 passes this check; the read
            // loop then enforces the 2097152-byte cap.
            if (response_0.code() == 200 && body != null && body.contentLength() <= 2097152L) {
                // Builds only type/subtype, leaving out any parameters, and uses an empty string
                // when no content type was sent, which matches none of the three types.
                String mime = body.contentType() == null ? "" : body.contentType().type() + "/" + body.contentType().subtype();
                if ("image/png".equals(mime) || "image/jpeg".equals(mime) || "image/webp".equals(mime)) {
                    try (InputStream inputStream = body.source().inputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[16384];
                        boolean complete = true;
                        int count;
                        while ((count = inputStream.read(buffer)) != -1) {
                            // Give up when the thread is interrupted or the image exceeds 2 MiB.
                            if (Thread.currentThread().isInterrupted() || output.size() + count > 2097152) {
                                // Example: with 2,090,000 bytes already buffered, a 16,384-byte
                                // read would reach 2,106,384, which is over 2,097,152, so the loop
                                // stops and nothing is decoded.
                                complete = false;
                                break;
                            }
                            output.write(buffer, 0, count);
                        }
                        if (complete) {
                            byte[] data = output.toByteArray();
                            // Only a completely read body reaches decodeSampledBitmap; a partial
                            // download never does.
                            bitmap = AppUtils.decodeSampledBitmap(new ByteArraySource(1, data));
                        }
                    }
                }
            }
        }
    } catch (Exception e) {
        // Any exception in the request, the read or the decode leaves bitmap null instead of
        // failing the task.
        bitmap = null;
    }
}
// Posted whether or not a bitmap was made, so the image view's task runs in both cases.
mainActivity_2.runOnUiThread(new LocationParcel(bitmap, 14, imageView));
                        break;
                    case 7:
                    MainActivity mainActivity_3 = (MainActivity) target;
AlertDialog alertDialog = (AlertDialog) extra;
IconButton button = (IconButton) payload;
mainActivity_3.updateFriendPickerButton(alertDialog, button);
                        break;
                    case 8:
                    MainActivity activity_0 = (MainActivity) target;
GroupSummary groupSummary = (GroupSummary) payload;
ChatMessage3 chatMessage3_0 = (ChatMessage3) extra;
// Marks the message failed by its id within this group, then tells the user the send stayed local.
activity_0.markMessageFailed(chatMessage3_0.messageId, groupSummary.id);
Toast.makeText(activity_0, "Group send stayed local. Reconnect and retry.", Toast.LENGTH_LONG).show();
                        break;
                    case 9:
                    MainActivity mainActivity_4 = (MainActivity) target;
SenderInfo thread = (SenderInfo) payload;
Exception error = (Exception) extra;
// Drops the error if the activity now shows another DM thread or loading has already ended.
if (mainActivity_4.dmThread != thread || !mainActivity_4.dmLoading) {
    return;
}
// Clears the loading flag, shows the error text, re-renders the messages and then shows the
// fallback, in that order.
mainActivity_4.dmLoading = false;
mainActivity_4.setStatusText(MainActivity.errorMessage(error, "Could not open DM thread over HTTPS."));
mainActivity_4.renderMessages();
mainActivity_4.showPositionFallback();
                        break;
                    case 10:
                    MainActivity activity_1 = (MainActivity) target;
Image image = (Image) payload;
GroupSummary group = (GroupSummary) extra;
try {
    // encodeImage gets the image URI and 12582912 as its second argument. Its result is sent as
    // the new logo with the image's MIME type and name.
    String avatarUrl = activity_1.encodeImage((Uri) image.uri, 12582912);
    PendingResult result = activity_1.groupStore.updateGroupLogo(group.id, avatarUrl, (String) image.mimeType, (String) image.name);
    // Casting to Object selects the field-order constructor, so kind 5 finds the group in payload
    // and the result in extra.
    activity_1.runOnUiThread(new ActivityTask((Object) activity_1, (Object) group, (Object) result, 5));
} catch (Exception e) {
    Log.w("EchoMindNative", "Native group logo update failed", e);
    activity_1.runOnUiThread(new ErrorDispatchTask(activity_1, e, 3));
}
                        break;
                    case 11:
                    Bitmap bitmap_0 = (Bitmap) target;
ImageView imageView_0 = (ImageView) payload;
TextView textView_0 = (TextView) extra;
// With a bitmap the label is hidden. Without one the label stays visible and reads "Image
// unavailable".
if (bitmap_0 != null) {
    imageView_0.setImageBitmap(bitmap_0);
    textView_0.setVisibility(View.GONE);
} else {
    textView_0.setText("Image unavailable");
}

                        break;
                    case 12:
                    MainActivity activity_2 = (MainActivity) target;
UserIdentity identity = (UserIdentity) payload;
ChatThreadState state = (ChatThreadState) extra;
// Results for a profile that is no longer the current one are ignored.
if (!activity_2.isCurrentProfile(identity)) {
    return;
}
// Caches the fetched state and builds the synced identity from its header, passing 1 as the middle
// argument, before rendering.
activity_2.cachedProfile = state;
activity_2.syncedProfileIdentity = new UserIdentity(((UserHandle) state.header).userId, 1, ((UserHandle) state.header).username);
activity_2.populateProfile(state, "Profile synced and cached for fast reopening.");
                        break;
                    case 13:
                    MainActivity activity_3 = (MainActivity) target;
UserIdentity identity_0 = (UserIdentity) payload;
String error_0 = (String) extra;
if (!activity_3.isCurrentProfile(identity_0)) {
    return;
}
// With nothing cached, the action bar is rebuilt as an error card plus a full-width Retry button,
// 42 dp tall, wired to a ThreadActionClickListener of kind 1 for this identity.
if (activity_3.cachedProfile == null && activity_3.actionBar != null) {
    activity_3.actionBar.removeAllViews();
    activity_3.actionBar.addView(activity_3.makeInfoCard("Profile unavailable", error_0));
    View button_0 = activity_3.createActionButton("Retry", true);
    button_0.setOnClickListener(new ThreadActionClickListener(activity_3, identity_0, 1));
    activity_3.actionBar.addView(button_0, new LinearLayout.LayoutParams(-1, activity_3.dp(42)));
    return;
}
// With a cached profile the old content stays on screen, and only the status line shows the error.
if (activity_3.profileStatusText != null) {
    activity_3.profileStatusText.setText(error_0 + " Cached profile remains visible.");
}
                        break;
                    case 14:
                    MainActivity activity_4 = (MainActivity) target;
CountAndFlag countAndFlag_0 = (CountAndFlag) payload;
ChatThreadState profile = (ChatThreadState) extra;
// The social cache is cleared and posts are refreshed first, whether or not the dialog is open.
activity_4.profileApi.clearSocialCache();
activity_4.refreshPostsOf(countAndFlag_0.count, countAndFlag_0.active);
// The profile copy is rebuilt only when the cached profile is the same object this task was made
// for and the dialog is still showing.
if (activity_4.cachedProfile == profile && activity_4.activeDialog != null && activity_4.activeDialog.isShowing()) {
    ViewerState voiceState_0 = (ViewerState) profile.footer;
    ArrayList<Post> gridItems = new ArrayList<>();
    for (Post grid : (List<Post>) profile.reactions) {
        // Every grid post is copied with its liked flag set to active.
        gridItems.add(grid.withLiked(countAndFlag_0.active));
    }
    // Example: following false and active true give +1; following true and active false give -1;
    // equal values give 0. Math.max below keeps the adjusted col from going under 0.
    int delta = countAndFlag_0.active == voiceState_0.following ? 0 : countAndFlag_0.active ? 1 : -1;
    // Builds a new state in which only the GridCell col, the viewer's following flag and the grid
    // items change; every other field is carried over.
    ChatThreadState updatedProfile = new ChatThreadState((UserHandle) profile.header, new GridCell(((GridCell) profile.body).row, Math.max(0, ((GridCell) profile.body).col + delta), ((GridCell) profile.body).slot, ((GridCell) profile.body).depth, ((GridCell) profile.body).index), new ViewerState(voiceState_0.userId, countAndFlag_0.active, voiceState_0.isFriend), (List) profile.participants, (List) profile.attachments, profile.pinned, profile.muted, gridItems, profile.threadId);
    activity_4.cachedProfile = updatedProfile;
    activity_4.populateProfile(updatedProfile, countAndFlag_0.active ? "Following this profile." : "No longer following this profile.");
}
                        break;
                    case 15:
                    MainActivity mainActivity_5 = (MainActivity) target;
AiMessageRef ref = (AiMessageRef) payload;
String targetLanguage = (String) extra;
// Needs the auto_fetch_chat_enhancements setting, which defaults to false, and a positive server
// id.
if (!((SharedPreferences) mainActivity_5.settingsStore.second).getBoolean("auto_fetch_chat_enhancements", false) || ref.serverId <= 0) {
    return;
}
// The lookup uses the language as given, while the language-list check and the request key use its
// normalized form.
if (MainActivity.findEnhancementData(ref, targetLanguage) != null) {
    return;
}
if (!mainActivity_5.readEnhancementLanguages().contains(EchoMindRepository.normalizeLanguage(targetLanguage))) {
    return;
}
targetLanguage = EchoMindRepository.normalizeLanguage(targetLanguage);
if (!mainActivity_5.shouldSendRequest(ref.serverId, "chat", targetLanguage)) {
    return;
}
// If the refetch is not sent, the chat-scoped key is removed so that a later pass can request it
// again.
boolean sent_0 = mainActivity_5.refetchMessageLanguage(ref, targetLanguage, false);
if (!sent_0) {
    ((LinkedHashMap) mainActivity_5.enhancementRequests.requests).remove(EnhancementKey.of(ref.serverId, "chat", targetLanguage));
}
                        break;
                    case 16:
                    MainActivity activity_5 = (MainActivity) target;
ChatThreadState chatThreadState = (ChatThreadState) payload;
String requestMessage = (String) extra;
// Resets friendsLoaded, then shows the same request message in the status line, if there is one,
// and as a short toast.
activity_5.friendsLoaded = false;
if (activity_5.profileStatusText != null) {
    activity_5.profileStatusText.setText(MainActivity.friendRequestMessage(((UserHandle) chatThreadState.header).username, requestMessage));
}
Toast.makeText(activity_5, MainActivity.friendRequestMessage(((UserHandle) chatThreadState.header).username, requestMessage), Toast.LENGTH_SHORT).show();
                        break;
                    case 17:
                    MainActivity activity_6 = (MainActivity) target;
String groupName = (String) payload;
AlertDialog alertDialog_0 = (AlertDialog) extra;
try {
    // The optional logo comes from actionHelper; with no logo, the encoded data, type and name are
    // all passed as null.
    Image currentGroupLogo = activity_6.actionHelper;
    String cfg = currentGroupLogo == null ? null : activity_6.encodeImage((Uri) currentGroupLogo.uri, 12582912);
    // Passes a new copy of attachments, so later edits to the activity's list do not change the
    // list handed to createGroup.
    GroupSummary created = activity_6.groupStore.createGroup(groupName, new ArrayList(activity_6.attachments), cfg, currentGroupLogo == null ? null : (String) currentGroupLogo.mimeType, currentGroupLogo == null ? null : (String) currentGroupLogo.name);
    activity_6.runOnUiThread(new GroupDialogTask(activity_6, alertDialog_0, created, 3));
} catch (Exception e) {
    Log.w("EchoMindNative", "Native group create failed", e);
    activity_6.runOnUiThread(new ErrorDispatchTask(activity_6, e, 8));
}
                        break;
                    case 18:
                    Button button_1 = (Button) target;
InviteInfo invitationState = (InviteInfo) payload;
TextView textView = (TextView) extra;
// The button is re-enabled in both branches.
button_1.setEnabled(true);
// An invitation with a selection gets its description. Otherwise the text says why it cannot be
// used: no remaining uses if enabled, disabled if not.
if (invitationState.hasSelection()) {
    textView.setText(MainActivity.describeInvitation(invitationState));
    textView.setTextColor(Color.rgb(21, 128, 61));
} else {
    androidx.activity.SharedHelpers.setColoredText(textView, invitationState.enabled ? "This invitation has no remaining uses." : "This invitation is disabled.", 185, 28, 28);
}
                        break;
                    case 19:
                    MainActivity activity_7 = (MainActivity) target;
InputPanelState panelState = (InputPanelState) payload;
CountAndFlag likeResult = (CountAndFlag) extra;
// Skips the update when the bubble is no longer attached.
if (!MainActivity.isBubbleAttached(panelState)) {
    return;
}
activity_7.updateLikeButton(panelState, likeResult.active, likeResult.count);
                        break;
                    case 20:
                    MainActivity activity_8 = (MainActivity) target;
DialogState peopleDialogState_0 = (DialogState) payload;
ItemBatch next = (ItemBatch) extra;
// Applies the page only if this dialog is still the active sheet and is still showing.
if (activity_8.actionSheet != peopleDialogState_0 || peopleDialogState_0.dialog == null || !peopleDialogState_0.dialog.isShowing()) {
    return;
}
// Clears busy and stores the new batch before re-rendering the list.
peopleDialogState_0.busy = false;
peopleDialogState_0.state = next;
activity_8.renderPeopleList(peopleDialogState_0);
                        break;
                    case 21:
                    MainActivity activity_9 = (MainActivity) target;
DialogState peopleDialogState = (DialogState) payload;
Exception error_1 = (Exception) extra;
// Unlike kind 20, this does not require the dialog to be showing.
if (activity_9.actionSheet != peopleDialogState) {
    return;
}
peopleDialogState.busy = false;
// Restores the anchor's enabled state from the batch held before the failure, and the rows already
// shown stay in place.
peopleDialogState.anchor.setEnabled(peopleDialogState.state.enabled);
peopleDialogState.label.setText(MainActivity.errorMessage3(error_1, "People could not be loaded.") + " Cached rows remain visible.");
                        break;
                    case 22:
                    MainActivity activity_10 = (MainActivity) target;
PostPage fallback = (PostPage) extra;
IconButton action_0 = (IconButton) payload;
try {
    CountAndFlag resp = activity_10.postRepository.likeComment(fallback.commentId);
    // The like result goes to a LocationParcel of kind 21. A failure is logged with the comment
    // id, then a MemberFetchTask of kind 3 is posted with the same button.
    activity_10.runOnUiThread(new LocationParcel(activity_10, action_0, resp, 21));
} catch (Exception e) {
    Log.w("EchoMindNative", "Top comment like failed for comment=" + fallback.commentId, e);
    activity_10.runOnUiThread(new MemberFetchTask(activity_10, action_0, 3));
}
                        break;
                    case 23:
                    MainActivity activity_11 = (MainActivity) target;
IconButton button_2 = (IconButton) payload;
String message_0 = (String) extra;
// Puts the given text back on the button and re-enables it; localize receives the toast text in
// three languages.
button_2.setText(message_0);
button_2.setEnabled(true);
Toast.makeText(activity_11, activity_11.localize("Follow action failed. Check the backend connection and retry.", "关注操作失败。请检查后端连接后重试。", "フォロー操作に失敗しました。接続を確認して再試行してください。"), Toast.LENGTH_SHORT).show();
                        break;
                    case 24:
                    MainActivity activity_12 = (MainActivity) target;
GroupSummary summary = (GroupSummary) payload;
LinearLayout primaryTextView = (LinearLayout) extra;
try {
    // On success this posts a UiTask4 of kind 29 with the summary, the layout and the requests. On
    // failure it posts kind 28 of this class.
    ArrayList requestsResult = activity_12.groupStore.loadJoinRequests(summary.id);
    activity_12.runOnUiThread(new UiTask4(activity_12, summary, primaryTextView, requestsResult, 29));
} catch (Exception e) {
    Log.w("EchoMindNative", "Native group pending requests load failed", e);
    activity_12.runOnUiThread(new ActivityTask(activity_12, primaryTextView, e, 28));
}
                        break;
                    case 25:
                    MainActivity activity_13 = (MainActivity) target;
String hostId_2 = (String) payload;
ArrayList blockedUsers_2 = (ArrayList) extra;
ArrayList blockSheetList = activity_13.blockedUsers;
// Results from a session other than the current one are discarded.
if (!hostId_2.equals(activity_13.settingsStore.getSessionId())) {
    return;
}
// Replaces the contents in place, so blockedUsers keeps the same list object.
blockSheetList.clear();
blockSheetList.addAll(blockedUsers_2);
// Clears loading and marks the list current before rendering.
activity_13.blockLoading = false;
activity_13.blockListCurrent = true;
activity_13.renderBlockedUsers();
                        break;
                    case 26:
                    MainActivity activity_14 = (MainActivity) target;
String hostId_3 = (String) payload;
LocalizedStrings localizedStrings = (LocalizedStrings) extra;
if (!hostId_3.equals(activity_14.settingsStore.getSessionId())) {
    return;
}
// Passes the result's localeIndex to removePendingSends, then re-renders the blocked list.
activity_14.removePendingSends(localizedStrings.localeIndex);
activity_14.renderBlockedUsers();
Toast.makeText(activity_14, activity_14.localize("User unblocked.", "已解除屏蔽。", "ブロックを解除しました。"), Toast.LENGTH_SHORT).show();
                        break;
                    case 27:
                    MainActivity mainActivity_6 = (MainActivity) target;
TextView primaryTextView_2 = (TextView) payload;
CharSequence text = (CharSequence) extra;
// Clears deleting, stops playback and reloads, then restores the label text before the toast.
mainActivity_6.deleting = false;
mainActivity_6.stopPlayback();
mainActivity_6.reloadAfterStart();
primaryTextView_2.setText(text);
Toast.makeText(mainActivity_6, "Comment audio failed. Retry when TTS is available.", Toast.LENGTH_SHORT).show();
                        break;
                    case 28:
                    MainActivity activity_15 = (MainActivity) target;
LinearLayout pendingView = (LinearLayout) extra;
Exception pendingError = (Exception) payload;
// Replaces whatever the pending section showed with a single error line in 13-size text.
pendingView.removeAllViews();
pendingView.addView(activity_15.createStyledTextView(MainActivity.errorMessage(pendingError, "Could not load pending requests."), 13, Color.rgb(185, 28, 28), false));
                        break;
                    default:
                    // Kinds outside 0 to 28 land here. setVisibility runs with the post id and
                    // userKey; success posts a CommentUpdateTask of kind 0, and failure posts a
                    // NotificationActionRunnable of kind 5.
                    MainActivity activity_16 = (MainActivity) target;
Post post = (Post) payload;
String userKey = (String) extra;
try {
    LabelText postPage = activity_16.postRepository.setVisibility(post.postId, userKey);
    activity_16.runOnUiThread(new CommentUpdateTask(activity_16, post, postPage, 0));
    return;
} catch (Exception e) {
    activity_16.runOnUiThread(new NotificationActionRunnable(activity_16, 5));
    return;
}
                }
            } catch (final Throwable thrown) {
                // rethrow never returns, since it throws the original object; the throw keyword
                // here only satisfies the compiler.
                throw rethrow(thrown);
            }
        
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable, checked or
        // not, is thrown as it is.
        throw (T) thrown;
    }
}
