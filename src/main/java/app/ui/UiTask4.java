/*
 * Runs one of many small UI and background jobs, chosen by an integer kind and fed by four untyped
 * slots that run() casts to whatever that kind expects. Some kinds call the HTTP client, a
 * repository or a loader directly. They then hand the outcome, or the caught exception, to a
 * follow-up task through runOnUiThread. Several follow-ups are other UiTask4 kinds: 0 posts 1, 2
 * posts 5, 12 posts 15, 14 posts 22, and 16 posts 27 or 28. The remaining kinds only touch views
 * and MainActivity state, and most first check that the session or screen they were built for is
 * still current.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.GameActivity;
import art.lazying.echomind.MainActivity;

import app.agent.http.AgentApiClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * All five fields are final and set once by a constructor, so an instance describes one job. To
 * run the same job again, build a new instance.
 */
public final class UiTask4 implements Runnable {
    /**
     * Selects the branch in run(). Kinds 0 through 28 each have their own case. Any other value
     * falls to the default branch, which renders a join-request list.
     */
    public final int kind;
    /**
     * The meaning of target, data, payload and extra differs per kind. Each case casts them back,
     * so passing a slot value of the wrong type fails with ClassCastException when run() executes,
     * not when the task is built.
     */
    public final Object target;
    public final Object data;
    public final Object payload;
    public final Object extra;

    /**
     * Always produces kind 25: the button to restore, its original label, the status TextView and
     * a language code. The activity argument is not kept in any field.
     */
    public UiTask4(MainActivity activity, IconButton target, String data, TextView payload, String extra) {
        kind = 25;
        this.target = target;
        this.data = data;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Cases must read each slot with the same meaning their producer used. For example, kind 5
        // expects the session in data and the profile in payload, matching how case 2 builds it.
        switch (kind) {
            case 25: {
                IconButton target = (IconButton) this.target;
                String data = (String) this.data;
                TextView payload = (TextView) this.payload;
                String extra = (String) this.extra;
                int inkColor = MainActivity.INK_COLOR;
                // Puts the button's saved label back and re-enables it, so the user can retry. The
                // status line names the language through languageDisplayName rather than showing
                // the raw code.
                target.setText(data);
                target.setEnabled(true);
                payload.setText("Could not fetch " + MainActivity.languageDisplayName(extra) + ". Check the backend connection, then retry.");
                break;
            }
            case 0: {
                final TimedFlag flag = (TimedFlag) target;
                final String channel = (String) data;
                final Activity hostActivity = (Activity) payload;
                final SharedPreferences preferences = (SharedPreferences) extra;
                // getClass() throws NullPointerException for a null flag, so a missing flag fails
                // here before any network call is made.
                flag.getClass();
                JSONObject update = null;
                try {
                    // The channel is appended unencoded to the query string. Any exception, not
                    // only I/O, is swallowed and leaves update null, and case 1 treats null as no
                    // update.
                    update = AgentApiClient.getJson("/api/app/updates?platform=android&channel=".concat(channel), "");
                } catch (Exception ignored) {
                }
                // Passes the same flag, activity and preferences to kind 1, so the result check
                // and any dialog run on the UI thread.
                hostActivity.runOnUiThread(new UiTask4(flag, update, hostActivity, preferences, 1));
                break;
            }
            case 1: {
                TimedFlag flag = (TimedFlag) target;
                JSONObject update = (JSONObject) data;
                Activity hostActivity = (Activity) payload;
                SharedPreferences preferences = (SharedPreferences) extra;
                // The flag is cleared before any check, so it resets even when no dialog is shown,
                // including after a failed fetch.
                flag.enabled = false;
                // Every condition must hold: a response exists, the activity is alive and has
                // window focus, "available" is true, and "build" is greater than 108. For example,
                // build 109 passes but 108 does not. A missing key makes optBoolean false and
                // optLong 0, which blocks the dialog.
                if (update != null
                        && !hostActivity.isFinishing()
                        && !hostActivity.isDestroyed()
                        && hostActivity.hasWindowFocus()
                        && update.optBoolean("available")
                        && update.optLong("build") > 108L) {
                    // The URL must parse to an https scheme and one of three fixed hosts before
                    // the dialog is built. The Update listener receives this Uri and the
                    // preferences; Later and cancel receive only the preferences.
                    Uri updateUri = Uri.parse(update.optString("url"));
                    // Only offer updates served over https from known hosts
                    if ("https".equals(updateUri.getScheme())
                            && Arrays.asList("play.google.com", "updates.app.example", "app.example")
                                    .contains(updateUri.getHost())) {
                        (new AlertDialog.Builder(hostActivity))
                                .setTitle("A new EchoMind is ready")
                                .setMessage("Version " + update.optString("version") + " is available. You can keep using EchoMind and update when convenient.")
                                .setPositiveButton("Update", new DialogActionListener(preferences, hostActivity, updateUri, 0))
                                .setNegativeButton("Later", new DialogClickListener2(0, preferences))
                                .setOnCancelListener(new CancelDismissListener(0, preferences))
                                .show();
                    }
                }
                break;
            }
            case 2: {
                final MainActivity activity = (MainActivity) target;
                final Image source = (Image) data;
                final StampedText session = (StampedText) payload;
                final ProfileViews editor = (ProfileViews) extra;
                int inkColor = MainActivity.INK_COLOR;
                try {
                    // The old avatar URL is read before the upload because kind 5 later replaces
                    // accountInfo. Without account info it falls back to an empty string.
                    final String previousAvatar = activity.accountInfo != null ? activity.accountInfo.avatarUrl : "";
                    // The upload spec uses the field name "avatar" with the source's file name and
                    // MIME type. UriInputSource mode 1 supplies the bytes from the activity's
                    // content.
                    UserProfile profile = activity.socialRepository.uploadAvatar(
                            new UploadSpec(
                                    "avatar",
                                    source.name,
                                    source.mimeType,
                                    new UriInputSource(activity, source, 1)
                            )
                    );
                    // If the session changed during the upload, the result is dropped silently: no
                    // cache prefetch and no UI update.
                    if (!activity.isSessionCurrent(session)) {
                        return;
                    }

                    // Both the previous and the new avatar URLs are passed through cleanField and
                    // prefetched, but only when an image cache exists.
                    if (activity.imageCache != null) {
                        activity.imageCache.prefetch(EchoMindRepository.cleanField(previousAvatar));
                        activity.imageCache.prefetch(EchoMindRepository.cleanField(profile.avatarUrl));
                    }

                    // Hands the profile to kind 5 on the UI thread together with the same session
                    // and editor, so that kind can check the session again.
                    activity.runOnUiThread(new UiTask4(activity, session, profile, editor, 5));
                } catch (final Exception ex) {
                    // Any exception from the upload or the prefetch goes to UploadFailureRunnable
                    // variant 0 with the session and editor, so it can run its own session check.
                    activity.runOnUiThread(new UploadFailureRunnable(activity, session, editor, ex, 0));
                }
                break;
            }
            case 3: {
                final MainActivity activity = (MainActivity) target;
                final String sessionId = (String) data;
                final GroupSummary group = (GroupSummary) payload;
                final QueuedGroupMedia media = (QueuedGroupMedia) extra;
                // Compares the session id captured when the task was built with the current one.
                // After a sign-out or account switch, nothing is shown.
                if (sessionId.equals(activity.settingsStore.getSessionId())) {
                    // Shows a notice built from the group's id, sets the group status text, and
                    // loads the thread if needed. Then it marks the queued media message pending
                    // by its messageId.
                    activity.showNotice(group.id);
                    activity.groupStatus = "Image is safe locally and queued for upload.";
                    activity.loadThreadIfNeeded();
                    activity.setMessagePending(media.messageId, true);
                }
                break;
            }
            case 4: {
                final MainActivity activity = (MainActivity) this.target;
                final Image uri = (Image) this.data;
                final ImageView previewView = (ImageView) this.payload;
                final TextView progressText = (TextView) this.extra;
                final int previewSize = MainActivity.INK_COLOR;
                try {
                    // Decodes a downsampled bitmap from the chosen image. The result goes to
                    // ActivityTask 11 with the preview and progress views for display on the UI
                    // thread.
                    Bitmap preview = AppUtils.decodeSampledBitmap(new UriInputSource(activity, uri, 1));
                    activity.runOnUiThread(new ActivityTask(preview, previewView, progressText, 11));
                } catch (Exception decodeError) {
                    // Any decode failure posts a different task that receives only the progress
                    // text view.
                    activity.runOnUiThread(new androidx.activity.c(7, progressText));
                }
                break;
            }
            case 5: {
                final MainActivity activity = (MainActivity) target;
                final StampedText session = (StampedText) data;
                final UserProfile profile = (UserProfile) payload;
                final ProfileViews editor = (ProfileViews) extra;
                int inkColor = MainActivity.INK_COLOR;
                // Only a still-current session may overwrite accountInfo and clear the social
                // cache. A stale upload therefore cannot replace the profile of another session.
                if (activity.isSessionCurrent(session)) {
                    activity.accountInfo = profile;
                    activity.accountRepository.clearSocialCache();
                    // Reference equality ensures the editor that started the upload is still the
                    // one on screen before its button is re-enabled and rebound.
                    if (editor != null && activity.profileViews == editor) {
                        editor.avatarButton.setEnabled(true);
                        activity.bindProfile(editor);
                        activity.setHeaderStatus("Avatar updated and cached.", false);
                    }

                    // When a dialog is open and showing and a profile identity is set, that
                    // profile is synced again so the dialog reflects the new avatar.
                    if (activity.activeDialog != null && activity.activeDialog.isShowing() && activity.profileIdentity != null) {
                        activity.syncProfile(activity.profileIdentity);
                    }
                }
                break;
            }
            case 6: {
                final MainActivity activity = (MainActivity) target;
                final String sessionId = (String) data;
                final GroupSummary group = (GroupSummary) payload;
                final ChatMessage3 post = (ChatMessage3) extra;
                // Requires the same session and that the open group's id equals this post's group
                // id. A post from another group, or one arriving after the user left the group, is
                // ignored.
                if (sessionId.equals(activity.settingsStore.getSessionId())
                        && activity.activeGroup != null
                        && activity.activeGroup.id.equals(group.id)) {
                    activity.upsertPost(post);
                    activity.loadThreadIfNeeded();
                }
                break;
            }
            case 7: {
                final MainActivity activity = (MainActivity) target;
                final SenderInfo sender = (SenderInfo) data;
                final ItemBatch batch = (ItemBatch) payload;
                final String threadId = batch.label;
                final ArrayList<ChatMessage> fetched = (ArrayList) extra;
                final ArrayList<ChatMessage> messages = activity.dmMessages;
                // Requires that the open DM partner is the same SenderInfo object (reference
                // equality) and that the screen is in mode 4. Otherwise a response that arrives
                // after the user navigated away is discarded.
                if (activity.dmThread == sender && activity.screenMode == 4) {
                    activity.dmId = threadId;
                    activity.verifyOpenedDm();
                    // The DM id is stored under the sender's numeric id turned into a string, so
                    // later opens can reuse it.
                    activity.apiClient.saveDmId(String.valueOf(sender.id), threadId);
                    // The list is cleared and refilled from batch.items rather than merged, so the
                    // open thread shows exactly this batch.
                    messages.clear();
                    messages.addAll((List<ChatMessage>) batch.items);

                    // Each fetched message is passed to upsertGroup one at a time, in list order.
                    for (ChatMessage msg : fetched) {
                        activity.upsertGroup(msg);
                    }

                    // Whether older messages remain comes from the batch flag.
                    activity.dmHasMore = batch.enabled;
                    int lim = batch.limit;
                    // dmOlderBeforeId takes the batch limit when it is positive, otherwise
                    // minPositiveValue(). For example, limit 30 gives 30, while limit 0 or -1 uses
                    // the fallback.
                    activity.dmOlderBeforeId = lim <= 0 ? activity.minPositiveValue() : lim;
                    // Loading is cleared and the queue persisted before any tab switch or
                    // repositioning. Queued messages for this sender are sent last, once the
                    // thread state is in place.
                    activity.dmLoading = false;
                    activity.persistQueue();
                    if ("thread".equals(activity.dmThreadKind)) {
                        activity.showTab(4);
                    }

                    activity.positionOnMessage();
                    activity.sendQueuedMessages(sender);
                }
                break;
            }
            case 8: {
                final MainActivity activity = (MainActivity) target;
                final String sessionId = (String) data;
                final String noticeText = (String) payload;
                final QueuedGroupMedia media = (QueuedGroupMedia) extra;
                // Same session check as the image branch. The notice text comes straight from
                // payload, and the voice message is marked pending by messageId.
                if (sessionId.equals(activity.settingsStore.getSessionId())) {
                    activity.showNotice(noticeText);
                    activity.groupStatus = "Voice is safe locally and queued for transcription.";
                    activity.loadThreadIfNeeded();
                    activity.setMessagePending(media.messageId, true);
                }
                break;
            }
            case 9: {
                final MainActivity activity = (MainActivity) target;
                final SignInState signIn = (SignInState) payload;
                final String pendingKey = (String) data;
                final ChatMessage pending = (ChatMessage) extra;
                int cleanupToken = MainActivity.INK_COLOR;
                try {
                    // Cancels the pending voice upload using the sign-in label and handle, the
                    // pending key and the message's client id. VoiceSendTask variant 1 follows on
                    // success.
                    activity.apiClient.cancelVoice(signIn.label, pendingKey, pending.getClientMessageId(), signIn.handle);
                    activity.runOnUiThread(new VoiceSendTask(activity, signIn, pending, 1));
                } catch (final Exception cleanupError) {
                    // A failure is logged as a warning, not thrown. VoiceSendTask variant 2 then
                    // handles the deferred cleanup on the UI thread.
                    Log.w("EchoMindNative", "Pending DM voice cleanup deferred", cleanupError);
                    activity.runOnUiThread(new VoiceSendTask(activity, signIn, pending, 2));
                }
                break;
            }
            case 10: {
                final MainActivity activity = (MainActivity) this.target;
                final IconButton followButton = (IconButton) this.data;
                final ChatThreadState state = (ChatThreadState) this.payload;
                final Exception error = (Exception) this.extra;
                int inkColor = MainActivity.INK_COLOR;
                // Restores the button to the state held before the failed action.
                followButton.setEnabled(true);
                // The footer of the thread state is cast to ViewerState, and its following flag
                // redraws the button as it was before the failed request.
                activity.updateFollowButton(followButton, ((ViewerState) state.footer).following, false);
                // errorMessage3 turns the exception into text, with a fixed fallback, for a short
                // toast.
                Toast.makeText(activity, MainActivity.errorMessage3(error, "Follow action failed."), Toast.LENGTH_SHORT).show();
                break;
            }
            case 11: {
                final MainActivity activity = (MainActivity) target;
                final SignInState signIn = (SignInState) data;
                final ChatMessage sent = (ChatMessage) payload;
                final ChatMessage pending = (ChatMessage) extra;
                int inkColor = MainActivity.INK_COLOR;
                // Does nothing unless the sign-in state passes isOwnMessage. Then it updates the
                // cached list and applies the server message id to the local one.
                if (activity.isOwnMessage(signIn)) {
                    activity.updateCachedList(signIn.userId, sent);
                    activity.applyRemoteMessage(sent.id, "dm", sent.senderId, signIn.handle);
                    // The local recording is deleted only after the server accepted the message,
                    // and only if the file exists. The boolean result of delete() is not checked.
                    File audioFile = new File(pending.getLocalAudioPath());
                    if (audioFile.exists()) {
                        audioFile.delete();
                    }

                    activity.showPeopleFor(signIn);
                    activity.notifyIfPermitted(signIn, "Voice message sent.");
                }
                break;
            }
            case 12: {
                final MainActivity activity = (MainActivity) target;
                final String emailForResend = (String) data;
                final StampedText resendSession = (StampedText) payload;
                final ProfileViews variant2 = (ProfileViews) extra;
                try {
                    // Requests a new confirmation email for the given address. The
                    // RegistrationResult goes to kind 15 with the same session and editor.
                    RegistrationResult result = activity.socialRepository.resendConfirmationEmail(emailForResend);
                    activity.runOnUiThread(new UiTask4(activity, resendSession, variant2, result, 15));
                } catch (final Exception resendError) {
                    // Errors go to UploadFailureRunnable variant 1, the resend variant, with the
                    // session and editor so it can check they are still current.
                    activity.runOnUiThread(new UploadFailureRunnable(activity, resendSession, variant2, resendError, 1));
                }
                break;
            }
            case 13: {
                final MainActivity activity = (MainActivity) this.target;
                final InputPanelState panelState = (InputPanelState) this.payload;
                final Button likeButton = (Button) this.extra;
                final String label = (String) this.data;
                // When the panel's bubble is no longer attached, the button and toast are skipped
                // entirely.
                if (MainActivity.isBubbleAttached(panelState)) {
                    likeButton.setText(label);
                    likeButton.setEnabled(true);
                    Toast.makeText(activity, "Comment like failed. Retry when online.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 14: {
                MainActivity activity = (MainActivity) target;
                // The user id to unblock is read from the position field of the TrimmedLabel in
                // payload.
                int userId = ((TrimmedLabel) payload).position;
                String sessionId = (String) data;
                IconButton unblockButton = (IconButton) extra;
                int inkColor = MainActivity.INK_COLOR;
                try {
                    LocalizedStrings result = activity.cacheHandler.unblockUser(userId);
                    // On success, ActivityTask 26 receives the activity, session id and result.
                    // The session id lets it ignore results from a previous session.
                    activity.runOnUiThread(new ActivityTask((Object) activity, (Object) sessionId, (Object) result, 26));
                } catch (final Exception unblockError) {
                    Log.w("EchoMindNative", "User unblock failed for user=" + userId, unblockError);
                    // On failure the id is logged and kind 22 re-enables the button and shows the
                    // error if the session has not changed.
                    activity.runOnUiThread(new UiTask4(activity, sessionId, unblockButton, unblockError, 22));
                }
                break;
            }
            case 15: {
                MainActivity activity = (MainActivity) target;
                StampedText session = (StampedText) data;
                ProfileViews editor = (ProfileViews) payload;
                RegistrationResult res = (RegistrationResult) extra;
                // Stale results are ignored. For the current session, the new email is stored for
                // the session id and shown in the input.
                if (activity.isSessionCurrent(session)) {
                    editor.updateEmailButton.setEnabled(true);
                    activity.settingsStore.setProfileEmail(activity.settingsStore.getSessionId(), res.email);
                    editor.accountEmailInput.setText(res.email);
                    // accountInfo is reloaded from the cached profile for the current session, so
                    // bindProfile shows the stored state rather than a partial update.
                    activity.accountInfo = (UserProfile) activity.socialRepository.loadCachedProfile(activity.socialRepository.store.getSessionId()).value;
                    activity.bindProfile(editor);
                    // Example: emailChanged true, sent false, confirmed false gives "Email
                    // updated. " plus the mailer message, shown as an error. With confirmed true,
                    // the text ends with the already-confirmed sentence and no error flag.
                    String prefix = res.emailChanged ? "Email updated. " : "";
                    String suffix = res.sent
                            ? androidx.activity.SharedHelpers.concat("Confirmation email sent to ", res.email, ".")
                            : "Confirmation prepared, but the server mailer did not send it.";
                    activity.setHeaderStatus(
                            prefix + (res.confirmed ? "Email is already confirmed." : suffix),
                            !res.sent && !res.confirmed
                    );
                }
                break;
            }
            case 16: {
                MainActivity activity = (MainActivity) target;
                SpeechProfile profile;
                profile = (SpeechProfile) data;
                IconButton playButton = (IconButton) payload;
                TextView statusView = (TextView) extra;
                int statusTok = MainActivity.INK_COLOR;
                try {
                    // Starts the challenge named by the speech profile label. The returned pair
                    // goes to kind 27; any exception goes to kind 28 after a warning log.
                    final ValuePair current = activity.socialRepository.startSharedChallenge(profile.label);
                    activity.runOnUiThread(new UiTask4(activity, playButton, statusView, current, 27));
                } catch (Exception startErr) {
                    Log.w("EchoMindNative", "Shared game start failed", startErr);
                    activity.runOnUiThread(new UiTask4(activity, playButton, statusView, startErr, 28));
                }
                break;
            }
            case 17: {
                MainActivity activity = (MainActivity) target;
                IconButton trigger = (IconButton) payload;
                String statusSeed = (String) data;
                String playbackKey = (String) extra;
                int seedToken = MainActivity.INK_COLOR;
                // Throws immediately if the activity is null.
                activity.getClass();

                // The button is tagged with the seed and key pair, enabled, and then handed with
                // the key to togglePlayback.
                trigger.setTag(new TextPair2(statusSeed, playbackKey));
                trigger.setEnabled(true);
                activity.togglePlayback(trigger, playbackKey);
                break;
            }
            case 18: {
                final MainActivity activity = (MainActivity) this.target;
                final ItemSummary previewPost = (ItemSummary) this.data;
                final Button quoteButton = (Button) this.payload;
                final CharSequence label = (CharSequence) this.extra;
                // The quote is set in memory and saved through settingsStore before rendering, so
                // the preview and the send button reflect it.
                activity.quotedPost = previewPost;
                activity.settingsStore.savePostQuote(previewPost);
                activity.renderQuotedPost();
                activity.updateSendButton();
                activity.setStatusText2(activity.composerHint());
                // The quote button's label, enabled state and full opacity are restored after the
                // action.
                quoteButton.setText(label);
                quoteButton.setEnabled(true);
                quoteButton.setAlpha(1.0F);
                // The scroll to the input and the focus request happen only when both the scroll
                // view and the message input exist.
                if (activity.scrollView != null) {
                    View input = activity.messageInput;
                    if (input != null) {
                        activity.scrollView.smoothScrollTo(0, input.getTop());
                        activity.messageInput.requestFocus();
                    }
                }
                break;
            }
            case 19: {
                final MainActivity activity = (MainActivity) this.target;
                final IconButton retryButton = (IconButton) this.payload;
                final String previewBeat = (String) this.data;
                final LinearLayout enhancementList = (LinearLayout) this.extra;
                final int avatarPreviewSize = MainActivity.INK_COLOR;
                // The retry button gets its label back and becomes enabled. The enhancement list
                // is emptied and left with a single padded placeholder label.
                retryButton.setText(previewBeat);
                retryButton.setEnabled(true);
                enhancementList.removeAllViews();
                TextView preview = activity.makeEmptyLabel("Could not load comment enhancements. Retry when online.");
                preview.setPadding(0, activity.dp(5), 0, activity.dp(3));
                enhancementList.addView(preview);
                break;
            }
            case 20: {
                // Follow state of a post's author changed
                MainActivity activity = (MainActivity) target;
                final IconButton followButton = (IconButton) data;
                final CountAndFlag result = (CountAndFlag) payload;
                final Post post = (Post) extra;
                int followToken = MainActivity.INK_COLOR;

                // result.active decides both the localized button text and the feedback message.
                // localize receives the English text and two escaped alternatives.
                boolean nowFollowing = result.active;
                followButton.setText(nowFollowing
                        ? activity.localize("Following", "\u5df2\u5173\u6ce8", "\u30d5\u30a9\u30ed\u30fc\u4e2d")
                        : activity.localize("Follow", "\u5173\u6ce8", "\u30d5\u30a9\u30ed\u30fc"));
                followButton.setEnabled(true);
                // Posts are refreshed using result.count and the new follow state, then the social
                // cache is cleared so later loads refetch it.
                activity.refreshPostsOf(result.count, nowFollowing);
                activity.profileApi.clearSocialCache();
                if (activity.titleText != null) {
                    // The username is normalized with normalizeUsername before it is joined into
                    // the feedback text.
                    String userHandle = MainActivity.normalizeUsername(post.username);
                    String feedback = nowFollowing
                            ? activity.localize("Now following @", "\u5df2\u5173\u6ce8 @", "@ \u3092\u30d5\u30a9\u30ed\u30fc\u3057\u307e\u3057\u305f\uff1a") + userHandle + "."
                            : activity.localize("Unfollowed @", "\u5df2\u53d6\u6d88\u5173\u6ce8 @", "@ \u306e\u30d5\u30a9\u30ed\u30fc\u3092\u89e3\u9664\u3057\u307e\u3057\u305f\uff1a") + userHandle + ".";
                    activity.titleText.setText(feedback);
                }
                break;
            }
            case 21: {
                // Group list load failure
                MainActivity activity = (MainActivity) target;
                StampedText session = (StampedText) data;
                ProfileViews editor = (ProfileViews) payload;
                IconButton retryButton = (IconButton) extra;
                int groupErrToken = MainActivity.INK_COLOR;
                // Acts only when the session is current and the same editor is still shown. Then
                // the retry button is re-enabled and an error header status is set.
                if (activity.isSessionCurrent(session) && activity.profileViews == editor) {
                    retryButton.setEnabled(true);
                    activity.setHeaderStatus(activity.localize("Could not load groups. Try again.", "\u65e0\u6cd5\u52a0\u8f7d\u7fa4\u804a\uff0c\u8bf7\u91cd\u8bd5\u3002", "\u30b0\u30eb\u30fc\u30d7\u3092\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3002\u518d\u8a66\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002"), true);
                }
                break;
            }
            case 22: {
                // Unblock failed
                MainActivity activity = (MainActivity) target;
                String prevHandle = (String) data;
                IconButton unblockButton = (IconButton) payload;
                Exception unblockErr = (Exception) extra;
                // Here data holds the session id captured at unblock time. When it no longer
                // matches, the button and status view are left untouched.
                if (prevHandle.equals(activity.settingsStore.getSessionId())) {
                    unblockButton.setEnabled(true);
                    if (activity.blockStatusView != null) {
                        activity.blockStatusView.setText(MainActivity.errorMessage(unblockErr, activity.localize("Could not unblock this user.", "\u65e0\u6cd5\u89e3\u9664\u5c4f\u853d\u3002", "\u30d6\u30ed\u30c3\u30af\u3092\u89e3\u9664\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002")));
                        // The status text shows the error message, or the localized fallback,
                        // colored red.
                        activity.blockStatusView.setTextColor(Color.rgb(185, 28, 28));
                    }
                }
                break;
            }
            case 23: {
                MainActivity activity = (MainActivity) target;
                ResultLoader groupMutator = (ResultLoader) payload;
                GroupSummary group = (GroupSummary) extra;
                String sessionId = (String) data;
                int inkColor = MainActivity.INK_COLOR;

                try {
                    // Runs the supplied loader inline. Its result goes to DispatchTask 2 with the
                    // group and session id; a failure is logged and sent to ErrorDispatchTask 10.
                    PendingResult result = groupMutator.run();
                    activity.runOnUiThread(new DispatchTask(activity, group, result, sessionId, 2));
                } catch (Exception mutationError) {
                    Log.w("EchoMindNative", "Native group mutation failed", mutationError);
                    activity.runOnUiThread(new ErrorDispatchTask(activity, mutationError, 10));
                }
                break;
            }
            case 24: {
                MainActivity activity = (MainActivity) target;
                final Post fetchedPost = (Post) payload;
                NoteDraft fetchedLiteDraft = (NoteDraft) extra;
                String draftName = (String) data;

                // The stored post is preferred over the fetched one, so its local fields are kept.
                // If no post is stored under that id, the fetched post is used as the base.
                Post originalPost = (Post) activity.postsById.get(fetchedPost.postId);
                Integer postKey = fetchedPost.postId;
                Post updatedPost = originalPost != null ? originalPost : fetchedPost;

                // A null draft or a blank label skips the merge. The base post is still stored and
                // the timeline re-rendered.
                if (fetchedLiteDraft != null && !fetchedLiteDraft.label.trim().isEmpty()) {
                    String notesKey = fetchedLiteDraft.label;
                    List<NoteDraft> existingNotes = updatedPost.enhancements;
                    List<NoteDraft> updatedNotes = new ArrayList<>();
                    boolean replaced = false;

                    // Notes are matched by label and the fetched draft takes the matching note's
                    // place. Null entries are dropped. Example: labels [a, b] with fetched b give
                    // [a, fetched b]; fetched c gives [a, b, c].
                    for (NoteDraft currentNote : existingNotes) {
                        if (currentNote != null && currentNote.label.equals(notesKey)) {
                            updatedNotes.add(fetchedLiteDraft);
                            replaced = true;
                        } else if (currentNote != null) {
                            updatedNotes.add(currentNote);
                        }
                    }

                    // When no label matched, the fetched draft is appended at the end.
                    if (!replaced) {
                        updatedNotes.add(fetchedLiteDraft);
                    }

                    // The enhancement languages are copied, then the label is added only if
                    // missing, so it never appears twice.
                    List<String> updatedTags = new ArrayList<>(updatedPost.enhancementLanguages);
                    if (!updatedTags.contains(notesKey)) {
                        updatedTags.add(notesKey);
                    }

                    // Post is rebuilt with every field copied and only the notes and tags
                    // replaced. The constructor's argument order must match its parameter order.
                    updatedPost = new Post(
                            updatedPost.postId, updatedPost.userId, updatedPost.username, updatedPost.author,
                            updatedPost.content, updatedPost.createdAt, updatedPost.relativeTime, updatedPost.visibility,
                            updatedPost.avatarUrl, updatedPost.avatarSeed, updatedPost.following, updatedPost.friend,
                            updatedPost.followDirect, updatedPost.isFollowing, updatedPost.media, updatedPost.quote,
                            updatedPost.linkPreview, updatedPost.topComment, updatedPost.likes, updatedPost.favorites,
                            updatedPost.shares, updatedPost.forwards, updatedPost.commentCount, updatedPost.liked,
                            updatedPost.favorited, updatedPost.shared, updatedPost.forwarded, updatedNotes, updatedTags,
                            updatedPost.enhancementAutoFetch, updatedPost.gameShare
                    );
                }

                // The entry is written back under the post's id, replacing any earlier entry,
                // before the timeline is rendered.
                activity.postsById.put(postKey, updatedPost);
                activity.renderTimeline(false);
                if (activity.titleText != null) {
                    String noteLabel = MainActivity.languageDisplayName(draftName);
                    // The language in the message comes from data, not from the draft label. The
                    // boxed id is unboxed for display.
                    activity.titleText.setText(noteLabel + " enhancement refreshed for post #" + (int) postKey + ".");
                }
                break;
            }
            case 26: {
                MainActivity activity = (MainActivity) target;
                IconButton trigger = (IconButton) payload;
                String statusSeed = (String) data;
                String playbackKey = (String) extra;
                int inkColor = MainActivity.INK_COLOR;
                // Same steps as kind 17: the button is tagged with the seed and key pair, enabled,
                // and then playback is toggled for the key.
                trigger.setTag(new TextPair2(statusSeed, playbackKey));
                trigger.setEnabled(true);
                activity.togglePlayback(trigger, playbackKey);
                break;
            }
            case 27: {
                MainActivity activity = (MainActivity) target;
                IconButton playButton = (IconButton) data;
                TextView statusView = (TextView) payload;
                ValuePair challenge = (ValuePair) extra;
                // Clears the id of the challenge being started, so another start can begin. Then
                // the Play button is restored and an opening status is shown before GameActivity
                // is launched.
                activity.startingChallengeId = "";
                playButton.setEnabled(true);
                playButton.setText("\u25b6 " + activity.localize("Play", "\u5f00\u59cb", "\u30d7\u30ec\u30a4"));
                MainActivity.showStatus(statusView,
                        activity.localize("Opening native game...",
                                "\u6b63\u5728\u6253\u5f00\u539f\u751f\u6e38\u620f\u2026",
                                "\u30cd\u30a4\u30c6\u30a3\u30d6\u30b2\u30fc\u30e0\u3092\u958b\u3044\u3066\u3044\u307e\u3059\u2026"),
                        false);
                // The game intent is built from the first and second values of the challenge pair.
                activity.startActivity(GameActivity.createIntent(activity, challenge.first, challenge.second));
                break;
            }
            case 28: {
                MainActivity activity = (MainActivity) target;
                IconButton playButton = (IconButton) data;
                TextView statusView = (TextView) payload;
                Exception startErr = (Exception) extra;
                // The same reset runs as on success, so a failure never leaves the button
                // disabled.
                activity.startingChallengeId = "";
                playButton.setEnabled(true);
                playButton.setText("\u25b6 " + activity.localize("Play", "\u5f00\u59cb", "\u30d7\u30ec\u30a4"));
                String message;
                if (startErr instanceof HttpErrorException) {
                    // Map the HTTP status of the failed request to a message
                    int statusCode = ((HttpErrorException) startErr).code;
                    // Only 401 and 404 get their own messages. Example: status 500 falls to the
                    // generic "could not start" text.
                    message = statusCode == 401
                            ? activity.localize("Your session expired. Sign in again to play.",
                                    "\u4f1a\u8bdd\u5df2\u8fc7\u671f\u3002\u8bf7\u91cd\u65b0\u767b\u5f55\u540e\u518d\u73a9\u3002",
                                    "\u30bb\u30c3\u30b7\u30e7\u30f3\u306e\u6709\u52b9\u671f\u9650\u304c\u5207\u308c\u307e\u3057\u305f\u3002\u518d\u5ea6\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                            : statusCode == 404
                            ? activity.localize("This shared challenge is no longer available.",
                                    "\u8fd9\u4e2a\u5206\u4eab\u7684\u6311\u6218\u5df2\u4e0d\u53ef\u7528\u3002",
                                    "\u3053\u306e\u5171\u6709\u30c1\u30e3\u30ec\u30f3\u30b8\u306f\u5229\u7528\u3067\u304d\u306a\u304f\u306a\u308a\u307e\u3057\u305f\u3002")
                            : activity.localize("EchoMind could not start this challenge right now.",
                                    "EchoMind \u76ee\u524d\u65e0\u6cd5\u542f\u52a8\u6b64\u6311\u6218\u3002",
                                    "\u73fe\u5728 EchoMind \u3067\u3053\u306e\u30c1\u30e3\u30ec\u30f3\u30b8\u3092\u958b\u59cb\u3067\u304d\u307e\u305b\u3093\u3002");
                } else {
                    // Non-HTTP errors are split into IOException, shown as a network error, and
                    // anything else, shown as a generic open failure.
                    message = startErr instanceof IOException
                            ? activity.localize("Network error. Check your connection and try again.",
                                    "\u7f51\u7edc\u9519\u8bef\u3002\u8bf7\u68c0\u67e5\u8fde\u63a5\u540e\u91cd\u8bd5\u3002",
                                    "\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30a8\u30e9\u30fc\u3067\u3059\u3002\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\u518d\u8a66\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                            : activity.localize("This shared challenge could not be opened.",
                                    "\u65e0\u6cd5\u6253\u5f00\u8fd9\u4e2a\u5206\u4eab\u7684\u6311\u6218\u3002",
                                    "\u3053\u306e\u5171\u6709\u30c1\u30e3\u30ec\u30f3\u30b8\u3092\u958b\u3051\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
                }
                // The chosen message is shown with the error flag set.
                MainActivity.showStatus(statusView, message, true);
                break;
            }
            default: {
                // Rebuilds the group's join-request list from scratch, one card per request in
                // list order. An empty list shows a single muted line.
                MainActivity activity = (MainActivity) target;
                GroupSummary group = (GroupSummary) data;
                LinearLayout requestList = (LinearLayout) payload;
                ArrayList<JoinRequest> fetchedReqs = (ArrayList<JoinRequest>) extra;
                int inkColor = MainActivity.INK_COLOR;
                requestList.removeAllViews();
                // removeAllViews already ran, so the empty list shows only this line.
                if (fetchedReqs.isEmpty()) {
                    TextView noReqView = activity.createStyledTextView("No pending requests.", 13, activity.mutedColor, false);
                    requestList.addView(noReqView);
                } else {
                    for (JoinRequest request : fetchedReqs) {
                        LinearLayout card = androidx.activity.SharedHelpers.newLinearLayout(activity, 1);
                        card.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
                        card.setBackground(activity.roundedBackground(Color.rgb(248, 250, 252), activity.borderColor, 8));
                        // Display name order: the trimmed username if not blank, otherwise
                        // withPrefix of the id and "user-" when the id is positive, otherwise the
                        // word "request". The result is then normalized and prefixed with @.
                        String name = !request.username.trim().isEmpty() ? request.username.trim() : (request.userId > 0 ? androidx.activity.SharedHelpers.withPrefix(request.userId, "user-") : "request");
                        TextView nameView = activity.createStyledTextView("@" + MainActivity.normalizeUsername(name), 13, activity.textColor, true);
                        card.addView(nameView);
                        String status = request.status;
                        // A blank status is shown as "pending".
                        if (status.trim().isEmpty()) {
                            status = "pending";
                        }

                        TextView statusV = activity.createStyledTextView(status, 12, activity.mutedColor, false);
                        card.addView(statusV);
                        LinearLayout buttonRow = new LinearLayout(activity); // Approve and reject side by side
                        // Orientation 0 is horizontal.
                        buttonRow.setOrientation(0);
                        View approveBtn = activity.createActionButton("Approve", true);
                        View rejectBtn = activity.createActionButton("Reject", false);
                        // The approve (0) and reject (1) listeners each get the group and this
                        // request, so every card acts on its own request.
                        approveBtn.setOnClickListener(new ItemClickListener(activity, group, request, 0));
                        rejectBtn.setOnClickListener(new ItemClickListener(activity, group, request, 1));
                        // Width 0 with weight 1.0 gives each button half of the row, at a height
                        // of 36 dp.
                        buttonRow.addView(approveBtn, new LinearLayout.LayoutParams(0, activity.dp(36), 1.0F));
                        buttonRow.addView(rejectBtn, new LinearLayout.LayoutParams(0, activity.dp(36), 1.0F));
                        card.addView(buttonRow);
                        // Each card fills the width and wraps its height, with an 8 dp bottom
                        // margin between cards.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                        layoutParams.setMargins(0, 0, 0, activity.dp(8));
                        requestList.addView(card, layoutParams);
                    }
                }
            }
        }
    }

    /**
     * Argument order is (activity, payload, extra, data): a String passed fourth is stored in
     * data.
     */
    public UiTask4(MainActivity activity, Object payload, Object extra, String data, int kind) {
        this.kind = kind;
        this.target = activity;
        this.payload = payload;
        this.extra = extra;
        this.data = data;
    }

    /**
     * Argument order is (activity, payload, data, extra): here the String passed third is stored
     * in data.
     */
    public UiTask4(MainActivity activity, Object payload, String data, Object extra, int kind) {
        this.kind = kind;
        this.target = activity;
        this.payload = payload;
        this.data = data;
        this.extra = extra;
    }

    /**
     * Arguments map in order to target, data, payload and extra. Most follow-up tasks in run() are
     * built through this constructor.
     */
    public UiTask4(Object target, Object data, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.payload = payload;
        this.extra = extra;
    }

}
