/*
 * Routes clicks from the main screen to MainActivity by an action code fixed at construction. The
 * routes cover chat and group voice recording, the post composer, loading older group history, the
 * account screens, the direct-message list views and translation-enhancement requests. Most cases
 * delegate to a single activity method, and some check preconditions first. Case 13 builds the
 * forgot-password screen in place and wires its buttons to other listeners. Codes 0 to 28 have
 * explicit cases, and any other code falls to the default, which clears the quoted post.
 */
package app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public final class MainClickListener2 implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener2(MainActivity activity, int action) { this.action = action; this.activity = activity; }

    @Override
    public final void onClick(View view) {
        switch (action) {
    case 0:
                    // While chat is offline the tap only shows an error and reloads; no recording
                    // starts.
                    if (!activity.chatOnline) {
                            activity.showErrorMessage("Speech transcription is temporarily unavailable.");
                activity.reloadAfterStart();
                return;
            }
            final ChatRef session = activity.conversationStore.getActiveConversation();
            // Ready only for a conversation with a non-blank id that does not start with "local-";
            // an id of "local-3" is rejected.
            final boolean ready = session != null && session.id != null && !session.id.trim().isEmpty() && !session.id.startsWith("local-");
            if (!ready) {
                                Toast.makeText(activity, "Select a synced conversation before recording.", Toast.LENGTH_SHORT).show();
                return;
            }
            // While voice is already active, the button acts as a stop toggle and skips the
            // connection and permission checks.
            if (activity.voiceState.active) { activity.toggleListening(); return; }
            // A missing socket does not abort the tap: state is reset and a notice is shown, then
            // the code goes on to the permission check.
            if (!activity.chatSocketConnected) {
                activity.resetState();
                activity.showErrorMessage("Reconnecting before Chat recording...");
            }
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            activity.showErrorMessage("Microphone permission is needed for Chat voice send.");
                // This tap returns without recording; request code 41019 identifies this request
                // when the permission result arrives.
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 41019);
                return;
            }
            activity.startChatRecording(); return;
        case 1:
        activity.toggleListening();
        return;
    case 2:
        activity.replayQueuedPosts();
        return;
    case 3:
        activity.attachment = null;
        activity.renderAttachmentPreview();
        activity.updateSendButton();
        activity.setStatusText2(activity.isReady() ? activity.composerHint() : "Public Plaza is readable. Posting and private feeds need a signed-in session.");
        return;
    case 4:
        // The dialog shows the labels while the listener gets the value array, and both are
        // indexed in parallel, so "Heart" at index 1 corresponds to "<3".
        final String[] emojiLabels = {"Smile", "Heart", "Thumbs up", "Laugh", "Wave", "Study"};
        final String[] emojiValues = {":)", "<3", "+1", "haha", "hello", "study"};
                new AlertDialog.Builder(activity).setTitle("Group emoji")
                .setItems(emojiLabels, new ChoiceAppendListener(activity, emojiValues, 1)).show();
        return;
    case 5:
        activity.showDmAppearanceDialog();
        return;
    case 6:
        activity.openImagePicker(41020);
        return;
    case 7:
        // A second tap while a group recorder exists stops that recording instead of starting a
        // new one.
        if (activity.groupRecorder != null) {
            activity.stopGroupRecording(false);
            return;
        }
        if (activity.activeGroup == null || activity.activeGroup.id == null || activity.activeGroup.id.trim().isEmpty()) {
            Toast.makeText(activity, "Open a synced group before recording.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The notice is placed in groupStatus before the permission request with code 41022;
            // this tap records nothing.
            activity.groupStatus = "Microphone permission is needed for group voice messages.";
            activity.loadThreadIfNeeded();
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 41022);
            return;
        }
        activity.startGroupRecording();
        return;
    case 8:
        // anchorIndex must be positive because it becomes before_id in the fetch request.
        if (activity.activeGroup == null || activity.anchorIndex <= 0) return;
        activity.sendTextMessage(activity.anchorIndex, activity.activeGroup.id, true);
        activity.connectFriendsSocket();
        // Asks the socket for up to 20 group messages older than the anchor; with anchorIndex 150,
        // before_id is 150. A null socket or a refused send shows a toast, and JSON exceptions are
        // swallowed silently.
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "group_fetch_older");
            payload.put("group_id", activity.activeGroup.id);
            payload.put("before_id", activity.anchorIndex);
            payload.put("limit", 20);
            if (activity.socketClient == null || !activity.socketClient.send(payload)) {
                Toast.makeText(activity, "Group socket is offline.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { }
        return;
    case 9:
        activity.scrollViewToEnd(activity.scrollView);
        return;
    case 10:
        activity.showCreateGroupDialog();
        return;
    case 11:
        activity.loadGroups(true);
        return;
    case 12:
        // Opens the tab numbered by authProvider, falling back to tab 1 when that tab is dimmed.
        final int target = activity.authProvider;
        activity.activeTab = 0;
        activity.showTab(activity.isTabDimmed(target) ? 1 : target);
        return;
    case 13:
        activity.resetPoll();
        // The content is cleared before the forgot-password screen is built in order: title, info
        // card, header, input card, privacy note, then the button row.
        activity.contentLayout.removeAllViews();
        activity.refreshSections();
        activity.contentLayout.addView(activity.createSectionTitle("Forgot password"));
        activity.contentLayout.addView(activity.makeInfoCard("Reset instructions", "Enter your EchoMind email address or username. We will send reset instructions when the account can receive email."));
        EditText identity = activity.createSingleLineInput("Email or username");
        identity.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        activity.contentLayout.addView(activity.createHeader("Account"));
        activity.contentLayout.addView(activity.wrapInCard(identity));
        final TextView recoveryStatus = activity.makeEmptyLabel("For privacy, the result is the same whether or not an account is found.");
        activity.contentLayout.addView(recoveryStatus);
        ViewGroup actions = activity.createRow();
        Button sign = activity.makeButton("Back"); final Button send = activity.makeButton("Send reset email");
        sign.setOnClickListener(new MainActionListener(activity, 2));
        // The send listener gets the input, the status label and both buttons, so it can read the
        // identity, report the result and act on the buttons.
        send.setOnClickListener(new ActionClickListener(activity, identity, recoveryStatus, send, sign, 0));
        // A zero width with weight 1 gives each button half the row, at a height of 48dp.
        actions.addView(sign, new LinearLayout.LayoutParams(0, activity.dp(48), 1f));
        actions.addView(send, new LinearLayout.LayoutParams(0, activity.dp(48), 1f));
        activity.setBottomMargin(actions, 12);
        activity.contentLayout.addView(actions);
        return;

    case 14:
        activity.showRegisterForm("");
        return;
    case 15:
        activity.showSignIn(1);
        return;

    case 16:
        final String u = MainActivity.textOf(activity.emailInput);
                // The username is checked locally before any background work: it must be non-empty
                // and match usernamePattern.
                if (u.isEmpty()) { Toast.makeText(activity, "Enter a username first", Toast.LENGTH_SHORT).show(); return; }
                if (!MainActivity.usernamePattern.matcher(u).matches()) { Toast.makeText(activity, "Username must start with a letter and be 3-32 characters.", Toast.LENGTH_LONG).show(); return; }
                activity.backgroundExecutor.execute(new MainActivityTask(0, activity, u));
        return;
    case 17:
        // Cases 17 to 19 differ only in the thread kind; each one clears the open thread and
        // re-renders tab 4.
        activity.dmThreadKind = "list"; activity.dmThread = null; activity.showTab(4);
        return;
    case 18:
        activity.dmThreadKind = "outgoing"; activity.dmThread = null; activity.showTab(4);
        return;
    case 19:
        activity.dmThreadKind = "incoming"; activity.dmThread = null; activity.showTab(4);
        return;
    case 20:
        activity.loadFriends(true);
        return;
    case 21:
            // A LinkedHashSet drops duplicate languages while keeping their configured order.
            final Set<String> languages = new LinkedHashSet(activity.readEnhancementLanguages());
            final Set<?> currentIds = AppUtils.collectVisibleTagIds(activity.bottomSheetLayout, "group-message:");
        int submitted = 0;
        int expected = 0;
        for (Object item : activity.groupMessages) {
            ChatMessage3 visibleMessage = (ChatMessage3) item;
            if (visibleMessage == null) continue;
            int messageId = visibleMessage.messageId;
            // remove returns true only for an id that is still pending, so messages that are not
            // visible are skipped, and a message that appears twice in groupMessages is handled
            // once.
            if (!currentIds.remove(messageId) || !activity.canEnhance(visibleMessage)) continue;
            for (String requested : languages) {
                if (MainActivity.hasEnhancement(requested, visibleMessage.enhancements)) continue;
                // expected counts every missing translation, and submitted counts only those that
                // forwardToLanguage accepted. With two messages, three languages and one
                // translation already present, expected is 5.
                expected++;
                if (activity.forwardToLanguage(visibleMessage, requested, false)) {
                    // Each accepted request is logged under its normalized language with a
                    // monotonic timestamp.
                    activity.enhancementRequests.record("group", messageId, EchoMindRepository.normalizeLanguage(requested), SystemClock.elapsedRealtime());
                    submitted++;
                }
            }
        }
        // The last argument tells the status whether any enhancement language is configured at
        // all.
        activity.showEnhancementStatus(submitted, expected, !languages.isEmpty());
        return;
        case 22:
        // Flips the empty-state flag and re-renders tab 5 so the change shows at once.
        activity.emptyStateShown = !activity.emptyStateShown;
        activity.showTab(5);
        return;
    case 23:
        activity.showTranslationPicker();
        return;
    case 24:
        activity.showSignIn(activity.authProvider);
        return;
    case 25:
        activity.loadOlderMessages();
        return;
    case 26:
        activity.scrollTranscriptDown();
        return;
    case 27:
        activity.quotedGroupMessage = null;
        // The group view is re-rendered only when a group is open on the "thread" screen.
        if (activity.activeGroup != null && "thread".equals(activity.currentScreen)) activity.showTab(5);
        return;
    case 28:
        activity.endSession(true);
        return;
    default:
        activity.quotedPost = null;
        // The quote is cleared both in memory and in the stored pending quote, so it does not come
        // back later.
        activity.settingsStore.clearPendingPostQuote();
        activity.renderQuotedPost();
        activity.updateSendButton();
        activity.setStatusText2(activity.composerHint());
}
    }
}
