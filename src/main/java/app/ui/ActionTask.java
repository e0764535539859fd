/*
 * Packs one of eighteen deferred actions into a single Runnable. Each constructor stores its
 * arguments in six untyped slots and fixes caseIndex, and run() switches on that index and casts
 * the slots back to the types the chosen case expects. Several cases call a repository or API
 * client and then hand the outcome to runOnUiThread or a main-thread Handler, usually as a
 * separate task object. The other cases update views directly, after first checking a request
 * token, a destroyed flag or a showing dialog so that late results are dropped. Case 6 posts a new
 * ActionTask built for case 10.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.m_2;

import app.agent.ui.Attachment;
import agent.ThreadErrorRunnable;
import agent.ThreadLoadRunnable;
import app.agent.ui.ThreadSummary;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;
import art.lazying.echomind.agent.AgentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class ActionTask implements Runnable {
    /**
     * Selects the branch of run(). Values 0 to 16 have their own branch, and any other value
     * reaches the default branch, which expects an AgentActivity in owner.
     */
    public final int caseIndex;
    /**
     * The slot that usually holds the activity or API object, but case 2 keeps an EditText here.
     * The six slots have no fixed meaning: each case reads them in the order its constructor wrote
     * them, so a new case must match its casts to those assignments.
     */
    public final Object owner;
    public final Object label;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * Stores the arguments in slot order. This fits the cases that no dedicated constructor
     * covers, such as 1, 3, 4, 8, 9, 11 and 14 onward.
     */
    public ActionTask(m_2 activity, Object label, Object second, Object third, Object fourth, Object fifth, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = activity;
        this.label = label;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * Always builds case 2. The first field goes to owner and the message to label, which is not
     * parameter order.
     */
    public ActionTask(EditText field, EditText confirm, TextView statusText, String message, Button changePasswordButton, Button loginButton) {
        this.caseIndex = 2;
        this.owner = field;
        this.second = confirm;
        this.third = statusText;
        this.label = message;
        this.fourth = changePasswordButton;
        this.fifth = loginButton;
    }

    /**
     * Always builds case 7. The post goes to third, the language to label and the message to
     * second, and case 7 reads them back from those slots.
     */
    public ActionTask(MainActivity activity, Post post, String normalizedLanguage, IconButton button, String message, TextView status) {
        this.caseIndex = 7;
        this.owner = activity;
        this.third = post;
        this.label = normalizedLanguage;
        this.fourth = button;
        this.second = message;
        this.fifth = status;
    }

    /**
     * Its layout matches what cases 5, 6 and 10 read: the ProfileViews always goes to fifth and
     * the message to label. Case 6 uses it to build the follow-up case 10 task.
     */
    public ActionTask(MainActivity activity, Object second, Object third, Object fourth, ProfileViews profileViews, String message, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = activity;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = profileViews;
        this.label = message;
    }

    /**
     * Always builds case 0. The thread id goes to label, the message text to second and the
     * pending ChatMessage to third.
     */
    public ActionTask(MainActivity activity, String threadId, ChatMessage chatMessage, Uri uri, String text, SenderInfo friendThread) {
        this.caseIndex = 0;
        this.owner = activity;
        this.label = threadId;
        this.third = chatMessage;
        this.fourth = uri;
        this.second = text;
        this.fifth = friendThread;
    }

    /**
     * Always builds case 12. The second string goes to second and the first map to third, which is
     * not parameter order.
     */
    public ActionTask(SocialApi socialApi, String str, HashMap hashMap, String str2, HashMap hashMap2, SyncTarget syncTarget) {
        this.caseIndex = 12;
        this.owner = socialApi;
        this.label = str;
        this.second = str2;
        this.third = hashMap;
        this.fourth = hashMap2;
        this.fifth = syncTarget;
    }

    /**
     * Always builds case 13. The message ids go to label and fourth, and the history list goes to
     * third.
     */
    public ActionTask(OnlyIdeasDiscussionActivity activity, ArrayList history, String userMessageId, String normalized, String assistantMessageId, Exception exception) {
        this.caseIndex = 13;
        this.owner = activity;
        this.third = history;
        this.label = userMessageId;
        this.second = normalized;
        this.fourth = assistantMessageId;
        this.fifth = exception;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            // Uploads a direct-message image. The message's client id and metadata travel with the
            // upload, and the bytes are streamed from the Uri. Success and failure are each handed
            // to the UI thread as a separate task.
            case 0: {
                MainActivity mainActivity = (MainActivity) this.owner;
                String threadId = (String) this.label;
                ChatMessage chatMessage = (ChatMessage) this.third;
                Uri uri = (Uri) this.fourth;
                String text = (String) this.second;
                SenderInfo friendThread = (SenderInfo) this.fifth;
                try {
                    EchoMindRepository2 client = mainActivity.apiClient;
                    String localId = chatMessage.getClientMessageId();
                    JSONObject attachment = chatMessage.metadata;
                    // When the metadata has no filename or mime_type, the upload falls back to
                    // "dm-image" and "image/jpeg".
                    ChatMessage uploaded = client.sendDmImage(threadId, localId,
                            attachment.optString("filename", "dm-image"),
                            attachment.optString("mime_type", "image/jpeg"), new UriStreamSource(mainActivity, uri, 0));
                    mainActivity.runOnUiThread(new SendResultTask(mainActivity, uploaded, text, friendThread));
                } catch (Exception exception) {
                    Log.w("EchoMindNative", "Native DM image upload failed", exception);
                    mainActivity.runOnUiThread(new SendErrorTask(mainActivity, chatMessage, exception, 0));
                }
                break;
            }
            // Loads the sign-in providers. On success, the break inside the try skips the
            // callback. Any exception leaves the try, and the callback is notified below only when
            // one was supplied.
            case 1: {
                MainActivity mainActivity = (MainActivity) this.owner;
                Button button = (Button) this.label;
                Button button2 = (Button) this.second;
                TextView textView = (TextView) this.third;
                LinearLayout linearLayout = (LinearLayout) this.fourth;
                InviteFieldsUpdater callback = (InviteFieldsUpdater) this.fifth;
                try {
                    EditState providers = mainActivity.accountRepository.loadProviders();
                    mainActivity.runOnUiThread(new UiTask(mainActivity, button, providers, button2, textView, linearLayout, callback, 1));
                    break;
                } catch (Exception exception) {
                    // fall through to the callback below
                }
                if (callback != null) {
                    mainActivity.runOnUiThread(new androidx.activity.c(8, callback));
                }
                break;
            }
            // Touches views directly. It clears and disables both password fields, shows the
            // message in green (21, 128, 61), hides the change-password button and enables the
            // login button.
            case 2: {
                EditText editText = (EditText) this.owner;
                EditText editText2 = (EditText) this.second;
                TextView textView = (TextView) this.third;
                String string = (String) this.label;
                Button button = (Button) this.fourth;
                Button button2 = (Button) this.fifth;
                editText.setText("");
                editText2.setText("");
                editText.setEnabled(false);
                editText2.setEnabled(false);
                textView.setText(string + " Return to login with your new password.");
                textView.setTextColor(Color.rgb(21, 128, 61));
                button.setVisibility(View.GONE);
                button2.setEnabled(true);
                break;
            }
            case 3: {
                MainActivity mainActivity = (MainActivity) this.owner;
                String string = (String) this.label;
                TextView textView = (TextView) this.second;
                EditText editText = (EditText) this.third;
                Button button = (Button) this.fourth;
                Button button2 = (Button) this.fifth;
                try {
                    // A SyncException's own message reaches the user. Any other exception is
                    // replaced by the generic network hint below.
                    String string2 = mainActivity.accountRepository.requestPasswordReset(string);
                    mainActivity.runOnUiThread(new UiTask5(textView, string2, editText, button, button2, 7));
                } catch (Exception exception) {
                    String message = exception instanceof SyncException ? exception.getMessage()
                            : "Unable to process request. Check the network and try again.";
                    mainActivity.runOnUiThread(new ButtonResetTask(textView, message, button, button2));
                }
                break;
            }
            // Restores the join button after a failed request, but only if the token still matches
            // the session and the dialog is still showing. When the join request's d field equals
            // "rejected", the label becomes "Request Again"; otherwise it is "Request to Join".
            case 4: {
                MainActivity mainActivity = (MainActivity) this.owner;
                StampedText requestToken = (StampedText) this.label;
                Button button = (Button) this.second;
                com.google.android.gms.internal.play_billing.u1_2 joinRequest = (com.google.android.gms.internal.play_billing.u1_2) this.third;
                TextView textView = (TextView) this.fourth;
                Exception exception = (Exception) this.fifth;
                if (mainActivity.isSessionCurrent(requestToken)) {
                    Dialog dialog = mainActivity.dialog;
                    if (dialog != null && dialog.isShowing()) {
                        button.setEnabled(true);
                        button.setText(((String) joinRequest.d).equals("rejected") ? "Request Again" : "Request to Join");
                        textView.setText(MainActivity.groupsErrorMessage(exception));
                        textView.setTextColor(Color.rgb(185, 28, 28));
                    }
                }
                break;
            }
            // Applies a profile refresh only for the current session. It clears both loading flags
            // before storing results, so a later refresh can start.
            case 5: {
                MainActivity mainActivity = (MainActivity) this.owner;
                StampedText requestToken = (StampedText) this.second;
                UserProfile userProfile = (UserProfile) this.third;
                InvitationPage invitationList = (InvitationPage) this.fourth;
                ProfileViews profileViews = (ProfileViews) this.fifth;
                String string = (String) this.label;
                if (mainActivity.isSessionCurrent(requestToken)) {
                    mainActivity.profileRefreshRunning = false;
                    mainActivity.invitationsLoading = false;
                    mainActivity.accountInfo = userProfile;
                    // A null invitation page is stored as InvitationPage.empty(), so the count in
                    // the status line below can always be read.
                    mainActivity.cachedFriends = invitationList == null ? InvitationPage.empty() : invitationList;
                    // Binds only if the same ProfileViews is still on screen, because the user may
                    // have left the profile while the request ran.
                    if (mainActivity.profileViews == profileViews) {
                        mainActivity.bindProfile(profileViews);
                        // An empty message yields, for example, "Profile synced. 3 invitations
                        // cached." with no error flag. A non-empty message gets " Cached data
                        // remains available." appended and is flagged as an error.
                        mainActivity.setHeaderStatus(string.isEmpty()
                                ? "Profile synced. " + mainActivity.cachedFriends.invitations.size() + " invitations cached."
                                : string.concat(" Cached data remains available."), !string.isEmpty());
                    }
                }
                break;
            }
            case 6: {
                MainActivity mainActivity = (MainActivity) this.owner;
                ApiCall apiCall = (ApiCall) this.second;
                StampedText requestToken = (StampedText) this.third;
                IconButton iconButton = (IconButton) this.fourth;
                ProfileViews profileViews = (ProfileViews) this.fifth;
                String string = (String) this.label;
                try {
                    // Success posts a case 10 ActionTask carrying the result in third. Failure
                    // posts a UiTask5 with index 11, and both are posted through runOnUiThread.
                    InviteCode result = apiCall.run();
                    mainActivity.runOnUiThread(new ActionTask(mainActivity, requestToken, result, iconButton, profileViews, string, 10));
                } catch (Exception exception) {
                    mainActivity.runOnUiThread(new UiTask5(mainActivity, requestToken, iconButton, profileViews, exception, 11));
                }
                break;
            }
            case 7: {
                MainActivity mainActivity = (MainActivity) this.owner;
                Post post = (Post) this.third;
                String string = (String) this.label;
                IconButton iconButton = (IconButton) this.fourth;
                String string2 = (String) this.second;
                TextView textView = (TextView) this.fifth;
                try {
                    // Fetches an enhancement preview for the post in the chosen language. Failure
                    // is logged with the post id and language, and a different UiTask4 constructor
                    // receives the button, message and status view.
                    NoteDraft enhancement = mainActivity.postRepository.previewEnhancement(post.postId, post.content, string);
                    mainActivity.runOnUiThread(new UiTask4(mainActivity, post, enhancement, string, 24));
                } catch (Exception exception) {
                    Log.w("EchoMindNative", "Post enhancement refetch failed for post=" + post.postId + " lang=" + string, exception);
                    mainActivity.runOnUiThread(new UiTask4(mainActivity, iconButton, string2, textView, string));
                }
                break;
            }
            case 8: {
                MainActivity mainActivity = (MainActivity) this.owner;
                StampedText requestToken = (StampedText) this.label;
                ProfileViews profileViews = (ProfileViews) this.second;
                View inviteButton = (IconButton) this.third;
                ArrayList list = (ArrayList) this.fourth;
                EditText editText = (EditText) this.fifth;
                // Requires both a current session token and the same ProfileViews. Only then is
                // the invite button re-enabled, and the chooser below opens only while the
                // group-invite switch is checked.
                if (mainActivity.isSessionCurrent(requestToken) && mainActivity.profileViews == profileViews) {
                    inviteButton.setEnabled(true);
                    if (profileViews.groupInviteSwitch.isChecked()) {
                        // Dialog position 0 is always "Create a new group". Position k is the
                        // second field of list element k-1, so the listener receives both lists to
                        // map a choice back.
                        ArrayList options = new ArrayList<>();
                        options.add(mainActivity.localize("Create a new group", "\u521b\u5efa\u65b0\u7fa4\u804a",
                                "\u65b0\u3057\u3044\u30b0\u30eb\u30fc\u30d7\u3092\u4f5c\u6210"));
                        for (Object groupOption : list) {
                            options.add(((GroupOption) groupOption).second);
                        }
                        new AlertDialog.Builder(mainActivity)
                                .setTitle(mainActivity.localize("Invite to a group", "\u9080\u8bf7\u52a0\u5165\u7fa4\u804a",
                                        "\u30b0\u30eb\u30fc\u30d7\u306b\u62db\u5f85"))
                                .setItems((CharSequence[]) options.toArray(new String[0]),
                                        new DialogClickListener(mainActivity, requestToken, profileViews, editText, list, inviteButton, options, 2))
                                .setNegativeButton(android.R.string.cancel, null).show();
                    }
                }
                break;
            }
            case 9: {
                MainActivity mainActivity = (MainActivity) this.owner;
                String string = (String) this.label;
                AlertDialog alertDialog = (AlertDialog) this.second;
                EditText editText = (EditText) this.third;
                TextView textView = (TextView) this.fourth;
                StampedText requestToken = (StampedText) this.fifth;
                // Aborts before any network call if this deletion attempt has been superseded.
                if (!mainActivity.accountRepository.isCurrentAttempt(requestToken)) break;
                // The session id is read before deleteAccount and passed to the task that
                // runIfCurrent runs. A false return skips the success UI.
                String string2 = mainActivity.settingsStore.getSessionId();
                try {
                    mainActivity.accountRepository.deleteAccount(string);
                    if (!mainActivity.accountRepository.runIfCurrent(requestToken, new MainActivityTask(9, mainActivity, string2))) break;
                    // Each path of this case ends with its own break inside the try or catch.
                    // Nothing follows them, so a new path without a break would fall into case 10.
                    mainActivity.runOnUiThread(new AccountDeleteTask(mainActivity, requestToken, alertDialog, 0));
                    break;
                } catch (Exception exception) {
                    Log.w("EchoMindNative", "Account deletion failed", exception);
                    mainActivity.runOnUiThread(new UiTask(mainActivity, requestToken, alertDialog, editText, string, textView, exception));
                    break;
                }
            }
            case 10: {
                MainActivity mainActivity = (MainActivity) this.owner;
                StampedText requestToken = (StampedText) this.second;
                InviteCode result = (InviteCode) this.third;
                IconButton iconButton = (IconButton) this.fourth;
                ProfileViews profileViews = (ProfileViews) this.fifth;
                String string = (String) this.label;
                if (mainActivity.isSessionCurrent(requestToken)) {
                    // Keeps the new invite code and reloads cached invitations for the session id
                    // held in the repository's store. It then re-enables the button and binds only
                    // if the same ProfileViews is still displayed.
                    mainActivity.latestInviteCode = result;
                    EchoMindRepository jsonParser = mainActivity.socialRepository;
                    mainActivity.cachedFriends = (InvitationPage) jsonParser.loadCachedInvitations(jsonParser.store.getSessionId()).value;
                    iconButton.setEnabled(true);
                    if (mainActivity.profileViews == profileViews) {
                        mainActivity.bindProfile(profileViews);
                        mainActivity.setHeaderStatus(string, false);
                    }
                }
                break;
            }
            case 11: {
                MainActivity mainActivity = (MainActivity) this.owner;
                StampedText requestToken = (StampedText) this.label;
                InvitationPage invitationList = (InvitationPage) this.second;
                LinearLayout linearLayout = (LinearLayout) this.third;
                TextView textView = (TextView) this.fourth;
                IconButton iconButton = (IconButton) this.fifth;
                // Ignores late results from an older session. It renders only while the layout is
                // still attached to a window, so a dismissed screen is not redrawn.
                if (mainActivity.isSessionCurrent(requestToken)) {
                    mainActivity.invitationsLoading = false;
                    mainActivity.cachedFriends = invitationList;
                    if (linearLayout.isAttachedToWindow()) {
                        mainActivity.renderInvitations(linearLayout, textView, iconButton);
                    }
                }
                break;
            }
            case 12: {
                SocialApi socialApi = (SocialApi) this.owner;
                String str = (String) this.label;
                HashMap hashMap = (HashMap) this.third;
                String str2 = (String) this.second;
                HashMap hashMap2 = (HashMap) this.fourth;
                SyncTarget syncTarget = (SyncTarget) this.fifth;
                AgentPlansDialog client = (AgentPlansDialog) socialApi.aux;
                boolean verified = true;
                JSONObject entitlementWrapper = null;
                JSONObject googleAccount = null;
                // The purchase counts as verified only if the entitlement exists, its source
                // matches the expected string and its tier equals the tier that hashMap maps str2
                // to. A missing key makes the cast value null, and the NullPointerException from
                // equals is caught, so it also ends as unverified.
                try {
                    entitlementWrapper = client.postRequest("/api/billing/verify",
                            new JSONObject().put("provider", "google").put("reference", str))
                            .optJSONObject("entitlement");
                    if (entitlementWrapper == null || !"billing:google".equals(entitlementWrapper.optString("source"))
                            || !((String) hashMap.get(str2)).equals(entitlementWrapper.optString("tier"))) {
                        verified = false;
                    }
                    // Account details are fetched only for a verified purchase. If that call
                    // fails, the account object stays null and verified stays true.
                    if (verified) {
                        try {
                            googleAccount = client.postRequest("/api/billing/account", new JSONObject())
                                    .getJSONObject("providers").getJSONObject("google");
                        } catch (Exception ignored) {
                            // the purchase stays verified even if the account details could not be loaded
                        }
                    }
                } catch (Exception exception) {
                    verified = false;
                }
                // Posted in every outcome, with null objects when a request failed, so the
                // listener on the main handler always hears back.
                client.mainHandler.post(new BackgroundTask2(socialApi, verified, entitlementWrapper, hashMap2, googleAccount, syncTarget));
                break;
            }
            case 13: {
                OnlyIdeasDiscussionActivity activity = (OnlyIdeasDiscussionActivity) this.owner;
                ArrayList history = (ArrayList) this.third;
                String userMessageId = (String) this.label;
                String normalized = (String) this.second;
                String assistantMessageId = (String) this.fourth;
                Exception exception = (Exception) this.fifth;
                // Runs only if the activity is still alive. It copies the history so that the list
                // held by other code stays unchanged.
                if (!activity.destroyed) {
                    ArrayList messages = new ArrayList<>(history);
                    messages.add(new ChatMessage2(userMessageId, "user", normalized, "", false, false));
                    // The reply is replaced by an assistant entry whose text starts with
                    // "**Error:**", so the failure stays in the cached transcript.
                    messages.add(new ChatMessage2(assistantMessageId, "assistant",
                            "**Error:** " + OnlyIdeasActivity.errorMessage(exception, "Message could not be sent."), "",
                            false, true));
                    ResearchPaperPayload state = activity.brief;
                    // Builds a new payload that copies every field of the current brief but swaps
                    // in the extended message list. The activity's field and the cache both
                    // receive this same new object.
                    ResearchPaperPayload updated = activity.brief = new ResearchPaperPayload(state.paperId, state.conversionId, state.title,
                            state.threadId, state.language, state.briefMarkdown, state.assetsBaseUrl, messages);
                    activity.discussionStore.cacheDiscussion(updated);
                    // Unlocks the input before rendering, so the user can retry at once.
                    activity.locked = false;
                    activity.setInputEnabled(true);
                    activity.renderChat();
                    activity.setStatus(OnlyIdeasActivity.errorMessage(exception, "Message could not be sent."), true);
                    activity.scrollToBottom();
                }
                break;
            }
            case 14: {
                AgentActivity activity = (AgentActivity) this.owner;
                String threadId = (String) this.label;
                Attachment attachment = (Attachment) this.second;
                LinearLayout linearLayout = (LinearLayout) this.third;
                TextView textView = (TextView) this.fourth;
                TextView textView2 = (TextView) this.fifth;
                Exception error = null;
                // A 404 or 410 leaves error null, so an item that is already gone is reported like
                // a successful delete. Any other failure is passed on to the main-handler task.
                try {
                    activity.apiClient.deleteAttachmentContent(threadId, attachment.id);
                } catch (HttpErrorException httpException) {
                    int statusCode = httpException.code;
                    // 404 and 410 mean the item is already gone
                    if (statusCode != 404 && statusCode != 410) {
                        error = httpException;
                    }
                } catch (Exception exception) {
                    error = exception;
                }
                activity.mainHandler.post(new UiTask(activity, attachment, threadId, linearLayout, textView, error, textView2, 10));
                break;
            }
            case 15: {
                AgentActivity activity = (AgentActivity) this.owner;
                String threadId = (String) this.label;
                AlertDialog alertDialog = (AlertDialog) this.second;
                EditText editText = (EditText) this.third;
                Button button = (Button) this.fourth;
                TextView textView = (TextView) this.fifth;
                Handler handler = activity.mainHandler;
                try {
                    // Asks the server for a conversation title. Success posts a ThreadLoadRunnable
                    // and failure posts a ThreadErrorRunnable, both on the activity's main
                    // handler.
                    ThreadSummary summary = activity.apiClient.generateConversationTitle(threadId);
                    ThreadLoadRunnable loadTask = new ThreadLoadRunnable(activity, alertDialog, summary, editText, button, threadId, textView, 0);
                    handler.post(loadTask);
                    break;
                } catch (Exception exception) {
                    handler.post(new ThreadErrorRunnable(activity, alertDialog, button, threadId, textView, exception, 0));
                }
                break;
            }
            case 16: {
                AgentActivity activity = (AgentActivity) this.owner;
                Dialog dialog = (AlertDialog) this.label;
                // The one-element boolean arrays are flags shared with other code that holds the
                // same arrays. Settings are not applied while pending[0] is set.
                boolean[] pending = (boolean[]) this.second;
                AgentSettings agentSettings = (AgentSettings) this.third;
                boolean[] updating = (boolean[]) this.fourth;
                Switch toggle = (Switch) this.fifth;
                if (!activity.destroyed && dialog.isShowing() && !pending[0]) {
                    activity.agentSettings = agentSettings;
                    // updating[0] is true only while setChecked runs, and is cleared straight
                    // after.
                    updating[0] = true;
                    toggle.setChecked(agentSettings.autoSessionNaming);
                    updating[0] = false;
                }
                break;
            }
            default: {
                AgentActivity activity = (AgentActivity) this.owner;
                Dialog dialog = (AlertDialog) this.label;
                AgentSettings agentSettings = (AgentSettings) this.second;
                boolean[] updating = (boolean[]) this.third;
                Switch toggle = (Switch) this.fourth;
                TextView textView = (TextView) this.fifth;
                // Like case 16 but without the pending check. It also re-enables the switch and
                // restores the status line from label 25 in the activity's default status color.
                if (!activity.destroyed && dialog.isShowing()) {
                    activity.agentSettings = agentSettings;
                    updating[0] = true;
                    toggle.setChecked(agentSettings.autoSessionNaming);
                    updating[0] = false;
                    toggle.setEnabled(true);
                    textView.setText(activity.strings.getLabel(25));
                    textView.setTextColor(AgentActivity.STATUS_TEXT_COLOR);
                }
                break;
            }
        }
    }
}
