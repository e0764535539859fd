/*
 * Handles clicks for many unrelated buttons across the game, chat, feed, account, ideas and agent
 * screens, choosing its behaviour from the action code fixed at construction. The three Object
 * slots hold whatever that action needs, and onClick casts them back to the concrete types for its
 * branch, so a listener built with the wrong objects for its code fails with a ClassCastException
 * only when clicked. Several branches check a precondition on the UI thread, disable the pressed
 * control or change its label, and then hand network or storage work to a background executor
 * owned by the host activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.GameActivity;
import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.agent.AgentActivity;

import java.util.List;

import org.json.JSONObject;

public final class ActionClickListener5 implements View.OnClickListener {
    /**
     * Selects the onClick branch: values 0 through 15 each have their own case, and any other
     * value runs the agent prompt branch.
     */
    public final int action;
    /**
     * host, subject and target are payload slots whose types depend on action; each branch casts
     * them to what it expects.
     */
    public final Object host;
    public final Object subject;
    public final Object target;

    /**
     * Stores the second argument in target and the String in subject, the reverse slot order of
     * the four-argument Object constructor; branches such as 2, 10, 11 and the default read their
     * String from subject to match.
     */
    public ActionClickListener5(int i, Object o, Object o1, String s) {
        this.action = i;
        this.host = o;
        this.target = o1;
        this.subject = s;
    }

    /**
     * Always produces action 1, the password visibility toggle; the activity argument is not
     * stored.
     */
    public ActionClickListener5(MainActivity mainActivity, EditText editText, EditText editText2, Button button) {
        this.action = 1;
        this.host = editText;
        this.subject = editText2;
        this.target = button;
    }

    /**
     * General form: the arguments map to host, subject and target in order, with the action code
     * last.
     */
    public ActionClickListener5(Object o, Object o1, Object o2, int i) {
        this.action = i;
        this.host = o;
        this.subject = o1;
        this.target = o2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                GameActivity gameActivity = (GameActivity) this.host;
                String str = (String) this.subject;
                WordPair question = (WordPair) this.target;
                int i = GameActivity.colorBackground;
                gameActivity.getClass();
                // The correct flag comes from a case-sensitive exact match between the tapped
                // option text and the question's answer, so str must not be null.
                gameActivity.answerChoice(str, str.equals(question.answer));
                return;
            case 1:
                EditText editText = (EditText) this.host;
                EditText editText2 = (EditText) this.subject;
                Button button = (Button) this.target;
                // Reveal both fields while they are masked, mask them again otherwise.
                boolean z = (editText.getInputType() & 4080) == 128;
                MainActivity.setPasswordVisible(editText, z);
                MainActivity.setPasswordVisible(editText2, z);
                // The label names the next action, so after the fields are revealed the button
                // offers Hide.
                button.setText(z ? "Hide" : "Show");
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) this.host;
                ChatMessage3 data = (ChatMessage3) this.target;
                String text = (String) this.subject;
                // When canUseVoice is false the click does nothing and shows no message.
                if (mainActivity.canUseVoice()) {
                    mainActivity.forwardToLanguage(data, text, true);
                    return;
                }
                return;
            case 3:
                MainActivity mainActivity2 = (MainActivity) this.host;
                ChatThreadState chatThreadState = (ChatThreadState) this.subject;
                IconButton iconButton = (IconButton) this.target;
                // Only a thread whose header user id is positive can be followed; a null state or
                // an id of zero or less makes the click a silent no-op.
                if (chatThreadState != null && ((UserHandle) chatThreadState.header).userId > 0) {
                    // Any auth state other than 3 blocks following and shows only a toast.
                    if (mainActivity2.authState != 3) {
                        Toast.makeText(mainActivity2, "Sign in to follow people.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The requested state is the opposite of the viewer's current follow flag.
                    boolean z2 = !((ViewerState) chatThreadState.footer).following;
                    // The button is disabled and redrawn in the new state before BackgroundTask3
                    // runs, so further taps cannot reach this listener while the request is in
                    // progress.
                    iconButton.setEnabled(false);
                    mainActivity2.updateFollowButton(iconButton, z2, true);
                    mainActivity2.backgroundExecutor.execute(new BackgroundTask3(mainActivity2, chatThreadState, z2, iconButton, 2));
                    return;
                }
                return;
            case 4:
                MainActivity mainActivity3 = (MainActivity) this.host;
                View view2 = (IconButton) this.subject;
                TextView textView = (TextView) this.target;
                // The attempt stamp is taken before any UI change and handed to
                // AccountCleanupRunnable together with the activity.
                StampedText accessToken = mainActivity3.accountRepository.nextAttempt();
                // Disabling the sign-out button stops repeat taps from starting a second cleanup.
                view2.setEnabled(false);
                textView.setText("Signing out...");
                textView.setTextColor(mainActivity3.mutedColor);
                mainActivity3.backgroundExecutor.execute(new AccountCleanupRunnable(mainActivity3, accessToken, 0));
                return;
            case 5:
                MainActivity mainActivity4 = (MainActivity) this.host;
                String str2 = (String) this.subject;
                String str3 = (String) this.target;
                // The plaza channel is open to everyone. Any other channel needs a signed-in
                // session, and without one the toast names the channel using the display text held
                // in target.
                if (!"plaza".equals(str2) && !mainActivity4.hasSignedInSession()) {
                    Toast.makeText(mainActivity4, str3 + " needs a signed-in session", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A busy activity, or a tap on the channel already selected, is ignored, so no
                // reset or reload happens.
                if (mainActivity4.busy || str2.equals(mainActivity4.currentChannel)) {
                    return;
                }
                mainActivity4.currentChannel = str2;
                // The choice is saved, and the post_feed_manual preference is set to true to
                // record that the user picked it.
                mainActivity4.settingsStore.setPostFeed(str2);
                androidx.activity.SharedHelpers.putBoolean((SharedPreferences) mainActivity4.settingsStore.second, "post_feed_manual", true);
                // Paging counters, cached posts and pending entries are reset so the new channel
                // starts from an empty feed; the filter is synced and the epoch is incremented
                // along with them.
                mainActivity4.maxTokens = 0;
                mainActivity4.friendsOffset = 0;
                mainActivity4.postsById.clear();
                mainActivity4.dirtyEntries.clear();
                mainActivity4.updateNewPostsButton();
                mainActivity4.currentFilter = mainActivity4.currentChannel;
                mainActivity4.epoch++;
                // composerLayout may not exist yet, which is why it is null-checked before its
                // views are removed.
                ViewGroup viewGroup = mainActivity4.composerLayout;
                if (viewGroup != null) {
                    viewGroup.removeAllViews();
                }
                mainActivity4.updateTabButtons();
                // If the page loaded locally reports itself fresh, only a delta sync runs;
                // otherwise a full refresh is forced.
                if (mainActivity4.loadPage(false).isFresh()) {
                    mainActivity4.startDeltaSync(false, false);
                    return;
                } else {
                    mainActivity4.refreshFeed(true, true);
                    return;
                }
            case 6:
                MainActivity mainActivity5 = (MainActivity) this.host;
                LinearLayout linearLayout = (LinearLayout) this.subject;
                TextView textView2 = (IconButton) this.target;
                // The details panel is shown exactly when the flag turns true, and the arrow
                // follows the new flag: an up arrow when true, a down arrow when false.
                boolean wasCompact = mainActivity5.isCompact;
                mainActivity5.isCompact = !wasCompact;
                linearLayout.setVisibility(!wasCompact ? View.VISIBLE : View.GONE);
                textView2.setText(mainActivity5.localize("Sync details", "同步详情", "同期の詳細") + (mainActivity5.isCompact ? " \u25b2" : " \u25bc"));
                return;
            case 7:
                MainActivity mainActivity6 = (MainActivity) this.host;
                AiMessageRef aiMessageRef = (AiMessageRef) this.subject;
                IconButton iconButton2 = (IconButton) this.target;
                String str4 = aiMessageRef.audioUrl;
                // A blank or whitespace-only URL shows a toast instead of playing; the untrimmed
                // URL is what reaches togglePlayback.
                if (str4.trim().isEmpty()) {
                    Toast.makeText(mainActivity6, "Chat audio will play when server audio is attached.", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    mainActivity6.togglePlayback(iconButton2, str4);
                    return;
                }
            case 8:
                MainActivity mainActivity7 = (MainActivity) this.host;
                EditText editText3 = (EditText) this.subject;
                AlertDialog groupDialog = (AlertDialog) this.target;
                // The group is created in the background only when textOf returns a non-empty
                // name, and the dialog is passed along with the task.
                String textOf = MainActivity.textOf(editText3);
                if (textOf.isEmpty()) {
                    Toast.makeText(mainActivity7, "Group name required", Toast.LENGTH_SHORT).show();
                    return;
                }
                mainActivity7.backgroundExecutor.execute(new ActivityTask((Object) mainActivity7, (Object) textOf, (Object) groupDialog, 17));
                return;
            case 9:
                MainActivity mainActivity8 = (MainActivity) this.host;
                Post post = (Post) this.subject;
                IconButton iconButton3 = (IconButton) this.target;
                // A missing post, or an author id of zero or less, cannot be followed.
                if (post == null || post.userId <= 0) {
                    Toast.makeText(mainActivity8, "This post author is missing a server id.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mainActivity8.authState != 3) {
                    Toast.makeText(mainActivity8, "Sign in to follow people.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The requested state is the inverse of isFollowing. The current label is captured
                // before it is replaced and passed to UiTask3 together with the button.
                boolean z3 = !post.isFollowing;
                String charSequence = iconButton3.getText().toString();
                iconButton3.setEnabled(false);
                // The progress label depends on the current state: a followed author gets the
                // unfollowing text, otherwise the following text, in the language chosen by
                // localize.
                iconButton3.setText(post.isFollowing ? mainActivity8.localize("Unfollow...", "正在取消关注…", "フォロー解除中…") : mainActivity8.localize("Following...", "正在关注…", "フォロー中…"));
                mainActivity8.backgroundExecutor.execute(new UiTask3(mainActivity8, post, z3, iconButton3, charSequence));
                return;
            case 10:
                AlertDialog alertDialog = (AlertDialog) this.host;
                StringCallback onText = (StringCallback) this.target;
                String str5 = (String) this.subject;
                // The dialog is dismissed before the callback, so the callback runs with the
                // dialog already closed.
                alertDialog.dismiss();
                onText.accept(str5);
                return;
            case 11:
                MainActivity mainActivity9 = (MainActivity) this.host;
                ChatThreadState chatThreadState2 = (ChatThreadState) this.target;
                String str6 = (String) this.subject;
                mainActivity9.showFollowList(chatThreadState2, str6);
                return;
            case 12:
                InputPanelState inputPanelState = (InputPanelState) this.host;
                LinearLayout linearLayout2 = (LinearLayout) this.subject;
                EditText editText4 = (EditText) this.target;
                // While the panel is listening the tap is ignored; otherwise the panel is hidden
                // and any error on the field is cleared.
                if (!inputPanelState.listening) {
                    linearLayout2.setVisibility(View.GONE);
                    editText4.setError(null);
                    return;
                }
                return;
            case 13:
                MainActivity mainActivity10 = (MainActivity) this.host;
                PostPage postPage = (PostPage) this.subject;
                IconButton iconButton4 = (IconButton) this.target;
                // The click needs a positive comment id and auth state 3; otherwise it does
                // nothing.
                if (postPage != null && postPage.commentId > 0 && mainActivity10.authState == 3) {
                    iconButton4.setEnabled(false);
                    mainActivity10.backgroundExecutor.execute(new ActivityTask(mainActivity10, postPage, iconButton4, 22));
                    return;
                }
                return;
            case 14:
                MainActivity mainActivity11 = (MainActivity) this.host;
                TrimmedLabel trimmedLabel = (TrimmedLabel) this.subject;
                IconButton iconButton5 = (IconButton) this.target;
                // Runs only for a positive position while blockLoading is false. The session id is
                // read here on the UI thread and passed to UiTask4.
                if (trimmedLabel.position > 0 && !mainActivity11.blockLoading) {
                    iconButton5.setEnabled(false);
                    String sessionId = mainActivity11.settingsStore.getSessionId();
                    mainActivity11.backgroundExecutor.execute(new UiTask4(mainActivity11, trimmedLabel, sessionId, iconButton5, 14));
                    return;
                }
                return;
            case 15:
                OnlyIdeasActivity onlyIdeasActivity = (OnlyIdeasActivity) this.host;
                SanitizedFields sanitizedFields = (SanitizedFields) this.subject;
                AlertDialog alertDialog2 = (AlertDialog) this.target;
                OnlyIdeasRepository onlyIdeasRepository = onlyIdeasActivity.repository;
                String str7 = sanitizedFields.title;
                AccountStore cache = onlyIdeasRepository.cache;
                String currentUserId = onlyIdeasRepository.currentUserId();
                // The cache key joins the short hash of the current user id and the sanitized
                // title with an underscore, and the preference key puts
                // onlyideas_history_detail_json_ in front of it.
                String cacheKey = AccountStore.shortHash(currentUserId) + "_" + AccountStore.sanitizeKeyPart(str7);
                String cachedJson = ((SharedPreferences) cache.second).getString("onlyideas_history_detail_json_" + cacheKey, "");
                app.search.OperationResult searchResultDetail;
                // Missing, blank or unparsable cached JSON all fall back to an empty result, so a
                // bad cache entry does not stop the reload below.
                if (cachedJson != null && !cachedJson.trim().isEmpty()) {
                    try {
                        searchResultDetail = OnlyIdeasRepository.parseSearchResult(new JSONObject(cachedJson));
                    } catch (Exception e) {
                        searchResultDetail = app.search.OperationResult.empty();
                    }
                } else {
                    searchResultDetail = app.search.OperationResult.empty();
                }
                // Show the cached detail at once; the background task reloads it either way.
                if (!((List) searchResultDetail.papers).isEmpty()) {
                    // Only a cached detail with at least one paper fills the query box, results
                    // and status and closes the dialog; with no papers the dialog stays open while
                    // the reload runs.
                    onlyIdeasActivity.queryInput.setText((String) searchResultDetail.query);
                    onlyIdeasActivity.showSearchResults(searchResultDetail);
                    OnlyIdeasActivity.setStatus(onlyIdeasActivity.searchStatusView, "History \u00b7 " + ((String) searchResultDetail.model), false);
                    alertDialog2.dismiss();
                }
                // Progress is shown and CommentUpdateTask starts whether or not the cache was
                // used, receiving the same fields and dialog.
                onlyIdeasActivity.setProgressVisible(true);
                onlyIdeasActivity.executor.execute(new CommentUpdateTask(onlyIdeasActivity, sanitizedFields, alertDialog2, 7));
                return;
            default:
                AgentActivity agentActivity = (AgentActivity) this.host;
                androidx.activity.result.d_2 request = (androidx.activity.result.d_2) this.target;
                String str8 = (String) this.subject;
                agentActivity.getClass();
                // The prompt sent is the request data, a newline, then the String from subject.
                agentActivity.sendPrompt(((String) request.data) + "\n" + str8);
                return;
        }
    }
}
