package art.lazying.echomind.agent;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.c;
import androidx.activity.SharedHelpers;
import androidx.activity.m_2;
import androidx.activity.result.d_2;

import app.agent.http.AgentApiClient;
import app.agent.ui.ActionClickListener;
import app.agent.ui.AgentActionListener;
import app.agent.ui.AgentException;
import app.agent.ui.AgentMessage;
import app.agent.ui.Attachment;
import app.agent.ui.AttachmentEntry;
import app.agent.ui.AttachmentPayload;
import app.agent.ui.AudioItemClickListener;
import app.agent.ui.AudioOutbox;
import app.agent.ui.BackgroundTask;
import app.agent.ui.ChatClickListener;
import app.agent.ui.ChatMessage;
import app.agent.ui.Entitlements;
import app.agent.ui.ItemActionListener;
import app.agent.ui.ListResult;
import app.agent.ui.LoadMessagesTask;
import app.agent.ui.MessageItem;
import app.agent.ui.RequestsPanel;
import app.agent.ui.RunSnapshot;
import app.agent.ui.SpinnerSelectionListener;
import app.agent.ui.ThreadSummary;
import app.agent.ui.ThreadToggleListener;
import app.agent.ui.TrimmedPair;
import app.ui.AccountStore;
import app.ui.ActionClickListener5;
import app.ui.AgentSettings;
import app.ui.AppUtils;
import app.ui.BellRefreshTask;
import app.ui.ChatException;
import app.ui.ChatScrollView;
import app.ui.ClickRouter;
import app.ui.CommentUpdateTask;
import app.ui.CompanionHudSender;
import app.ui.DelegatingWorker;
import app.ui.DispatchRunnable;
import app.ui.DispatchTask;
import app.ui.DispatchTask3;
import app.ui.FileInputSource;
import app.ui.HttpErrorException;
import app.ui.LocalizedStrings;
import app.ui.NotificationsLoadRunnable;
import app.ui.RecorderErrorListener;
import app.ui.RecorderInfoListener;
import app.ui.ScrollChangeHandler;
import app.ui.SearchOptions;
import app.ui.UiTask3;

import art.lazying.echomind.OnlyIdeasActivity;

import shared.CacheInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The AI Agent screen: one conversation at a time, its composer with local files, uploaded
 * attachments, saved recordings and queued voice messages, and the requests panel above the
 * composer. Network and file work runs on executor and comes back through mainHandler.
 */
public class AgentActivity extends m_2 {
    public static final int primaryColor = 0xFF4F46E5;
    public static final int pendingColor = 0xFF64748B;
    public static final int dangerColor = 0xFFB91C1C;
    public static final int TEXT_COLOR = 0xFF0F172A;
    public static final int MUTED_TEXT_COLOR = 0xFF64748B;
    public static final int STATUS_TEXT_COLOR = 0xFF047857;
    public static final int ACCENT_COLOR = 0xFF4F46E5;
    public static final int BACKGROUND_COLOR = 0xFFF8FAFC;
    public static final int ACTION_ID = 47200;
    public static final int DEFAULT_MODE = 0;
    public static final int LOG_TAG = 0;
    public static final List<String> LANGUAGES = Arrays.asList("en", "zh", "zh-TW", "zh-HK", "ja", "ko", "vi", "fr", "es", "de", "ru", "ar");

    public LocalizedStrings strings = new LocalizedStrings();
    public d_2 apiClient;
    public AudioOutbox store;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Entitlements sessionState = Entitlements.forFree("");
    public AgentSettings agentSettings = new AgentSettings(true);
    public String conversationId = "";
    public final ArrayList<ThreadSummary> chatOptions = new ArrayList<>();
    public final ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    public final HashSet<String> selectedIds = new HashSet<>();
    public final ArrayList<AgentMessage> pendingFiles = new ArrayList<>();
    public final ArrayList<Attachment> serverAttachments = new ArrayList<>();
    public final ArrayList<AttachmentEntry> attachmentCards = new ArrayList<>();
    public final HashSet<String> pendingAttachments = new HashSet<>();
    public final HashSet<String> loadingAttachments = new HashSet<>();
    public final HashSet<String> transcribedIds = new HashSet<>();
    public final ArrayList<RunSnapshot> runs = new ArrayList<>();
    public final ArrayList<MessageItem> messageItems = new ArrayList<>();
    public Attachment pendingRequest;
    public boolean busy, destroyed, closed, active, paused, stopped, threadLoaded, listDirty, listLoaded, suppressSelection, pendingScroll, hasSuggestions;
    public boolean attachmentsAllowed = true, loadingOlder, loadingInitial, loadFailed, failedOnInitialLoad, refreshQueued, runsChanged, retryScheduled, hasSignature;
    public volatile boolean uploading;
    public int loadGeneration, sendGeneration, refreshGeneration;
    public long pollIntervalMs = 2500L, retryDelayMs = 2500L, recordingStartedAt;
    public String stateSignature = "", lastSignature = "", currentAudioId = "";
    private String initialLoadThreadId = "";
    public SearchOptions historySource = new SearchOptions(40, "", false);
    public MediaRecorder recorder;
    public File recordingFile;
    public MediaPlayer audioPlayer;
    public File audioFile;
    public EditText inputField;
    public Spinner conversationSpinner;
    public ArrayAdapter<String> threadAdapter;
    public TextView titleView, messageView, statusView;
    public Button historyButton, sendButton, attachButton, micButton, newButton, menuButton;
    public LinearLayout chatContent, suggestionList, panelContainer, footerView, attachmentRow;
    public ChatScrollView scrollView;
    public RequestsPanel requestsPanel;

    public final Runnable audioPoll = () -> {
        if (destroyed || store == null || refreshQueued) return;
        refreshQueued = true;
        executor.execute(new BackgroundTask(this, sessionState.enabled, conversationId, refreshGeneration));
    };
    public final Runnable draftPoll = () -> {
        if (!destroyed && !conversationId.isEmpty()) executor.execute(new DispatchRunnable(refreshGeneration, 4, this, conversationId));
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountStore account = new AccountStore(this);
        String language = account.getAppLanguageCode();
        int index = LANGUAGES.indexOf(language);
        strings = new LocalizedStrings(Math.max(0, index >= 0 || language.length() < 2 ? index : LANGUAGES.indexOf(language.substring(0, 2))));
        apiClient = new d_2(new AgentApiClient(), account);
        String userId = apiClient.getSignedInUserId();
        store = userId.isEmpty() ? null : new AudioOutbox(this, userId);
        setContentView(buildScreen());
        if (userId.isEmpty()) {
            showEmptyState(strings.getLabel(93));
            messageView.setText(strings.getLabel(93));
            updateControls();
            return;
        }
        updateControls();
        refreshThreads(false);
    }

    public final LinearLayout buildScreen() {
        LinearLayout root = SharedHelpers.newLinearLayout(this, 1);
        root.setBackgroundColor(BACKGROUND_COLOR);
        root.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout header = SharedHelpers.newLinearLayout(this, 0);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = createButton(strings.getLabel(1), false);
        back.setOnClickListener(view -> onBackPressed());
        header.addView(back);
        titleView = createLabel(strings.getLabel(3), 19, TEXT_COLOR, true);
        SharedHelpers.addWeighted(0, -2, 1f, header, titleView);
        newButton = createButton(strings.getLabel(5), false);
        newButton.setOnClickListener(new AgentActionListener(this, 7));
        header.addView(newButton);
        menuButton = createButton("\u22ef", false);
        menuButton.setContentDescription(strings.getLabel(10));
        menuButton.setOnClickListener(new AgentActionListener(this, 5));
        header.addView(menuButton);
        root.addView(header);
        messageView = createLabel(strings.getLabel(32), 12, MUTED_TEXT_COLOR, false);
        root.addView(messageView);
        LinearLayout threads = SharedHelpers.newLinearLayout(this, 0);
        conversationSpinner = new Spinner(this);
        conversationSpinner.setContentDescription(strings.getLabel(9));
        threadAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
        threadAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        conversationSpinner.setAdapter(threadAdapter);
        conversationSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
        SharedHelpers.addWeighted(0, dp(44), 1f, threads, conversationSpinner);
        Button refresh = createButton("\u21bb", false);
        refresh.setContentDescription(strings.getLabel(30));
        refresh.setOnClickListener(new AgentActionListener(this, 1));
        threads.addView(refresh);
        root.addView(threads);
        scrollView = new ChatScrollView(this);
        chatContent = SharedHelpers.newLinearLayout(this, 1);
        scrollView.addView(chatContent);
        scrollView.setOnScrollChangeListener(new ScrollChangeHandler(this, 4));
        SharedHelpers.addWeighted(-1, 0, 1f, root, scrollView);
        historyButton = createButton(strings.getLabel(28), false);
        historyButton.setOnClickListener(view -> {
            if (loadFailed && failedOnInitialLoad) new AgentActionListener(this, 0).onClick(view);
            else loadMore();
        });
        suggestionList = SharedHelpers.newLinearLayout(this, 1);
        root.addView(suggestionList);
        footerView = SharedHelpers.newLinearLayout(this, 1);
        footerView.setVisibility(View.GONE);
        panelContainer = SharedHelpers.newLinearLayout(this, 1);
        footerView.addView(panelContainer);
        root.addView(footerView);
        attachmentRow = SharedHelpers.newLinearLayout(this, 1);
        attachmentRow.setVisibility(View.GONE);
        root.addView(attachmentRow);
        statusView = createLabel("", 12, MUTED_TEXT_COLOR, false);
        statusView.setVisibility(View.GONE);
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(statusView);
        LinearLayout composer = SharedHelpers.newLinearLayout(this, 0);
        composer.setGravity(Gravity.BOTTOM);
        attachButton = createButton("+", false);
        attachButton.setContentDescription(strings.getLabel(38));
        attachButton.setOnClickListener(new AgentActionListener(this, 2));
        composer.addView(attachButton);
        micButton = createButton(strings.getLabel(41), false);
        micButton.setOnClickListener(new AgentActionListener(this, 3));
        composer.addView(micButton);
        inputField = new EditText(this);
        inputField.setHint(strings.getLabel(37));
        inputField.setContentDescription(strings.getLabel(37));
        inputField.setMaxLines(5);
        SharedHelpers.addWeighted(0, -2, 1f, composer, inputField);
        sendButton = createButton(strings.getLabel(88), true);
        sendButton.setOnClickListener(new AgentActionListener(this, 4));
        composer.addView(sendButton);
        root.addView(composer);
        return root;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        paused = false;
        if (!conversationId.isEmpty()) schedulePoll(0L);
    }

    @Override
    protected void onPause() {
        active = false;
        paused = true;
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        releaseRecorder();
        stopAudio();
        if (requestsPanel != null) requestsPanel.destroy();
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Pending attachments are discarded on the server before the screen may close (J10).
     */
    @Override
    public void onBackPressed() {
        if (closed) return;
        if (attachmentCount() + attachmentCards.size() > 0) {
            new AlertDialog.Builder(this)
                .setTitle(strings.getLabel(63))
                .setMessage(strings.getLabel(64))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(strings.getLabel(63), new ActionClickListener(this, 0))
                .show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 47_203) return;
        if (grantResults.length > 0 && grantResults[0] == 0) startRecording();
        else showMessage(strings.getLabel(73));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 47_201 && requestCode != 47_202 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        long size = -1L;
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
            }
        } catch (Exception unreadable) {
            // The name from the uri and an unknown size remain; the copy measures the real size.
        }
        String mime = getContentResolver().getType(uri);
        setBusy(true);
        showStatus(strings.getLabel(77), false);
        executor.execute(new DispatchTask(this, uri, new CompanionHudSender(name, mime, size, 1), mime == null ? "" : mime, 6));
    }

    // ---- thread list and conversation ----

    public final void loadThreadList() {
        refreshThreads(false);
    }

    public final void refreshThreads(boolean reopen) {
        if (apiClient.getSignedInUserId().isEmpty()) return;
        setLoading(true);
        executor.execute(new NotificationsLoadRunnable(this, ++loadGeneration, reopen, 1));
    }

    public final void renderItems() {
        ArrayList<String> titles = new ArrayList<>();
        for (ThreadSummary option : chatOptions) titles.add(option.title.isEmpty() ? strings.getLabel(9) : option.title);
        int index = indexOfThread(conversationId);
        suppressSelection = true;
        threadAdapter.clear();
        threadAdapter.addAll(titles);
        if (index >= 0) conversationSpinner.setSelection(index, false);
        suppressSelection = false;
        conversationSpinner.setVisibility(chatOptions.isEmpty() ? View.GONE : View.VISIBLE);
        titleView.setText(index >= 0 ? titles.get(index) : strings.getLabel(3));
        titleView.setTextColor(TEXT_COLOR);
        messageView.setText(!sessionState.active ? (sessionState.plan.isEmpty() ? strings.getLabel(34) : sessionState.plan)
            : strings.getLabel(33) + " \u00b7 " + sessionState.limit + " " + strings.getLabel(35));
        messageView.setTextColor(sessionState.active ? MUTED_TEXT_COLOR : dangerColor);
        updateControls();
    }

    /**
     * Opens the current thread again when it is still listed; otherwise the newest thread, or the
     * welcome text when there is none.
     */
    public final void onItemsLoaded(boolean reopen) {
        listLoaded = true;
        if (requestsPanel == null) new BellRefreshTask(this, true, 3).run();
        if (indexOfThread(conversationId) >= 0) {
            if (reopen || !threadLoaded) loadConversation(conversationId, !threadLoaded);
        } else if (!chatOptions.isEmpty()) {
            selectThread(chatOptions.get(0).threadId);
            loadConversation(conversationId, true);
        } else {
            conversationId = "";
            showEmptyState();
        }
    }

    public final int indexOfThread(String threadId) {
        for (int index = 0; index < chatOptions.size(); index++) if (chatOptions.get(index).threadId.equals(threadId)) return index;
        return -1;
    }

    public final void selectThread(String threadId) {
        if (!threadId.equals(conversationId)) {
            conversationId = threadId;
            threadLoaded = loadFailed = refreshQueued = hasSignature = false;
            chatMessages.clear();
            selectedIds.clear();
            serverAttachments.clear();
            attachmentCards.clear();
            messageItems.clear();
            runs.clear();
            sendGeneration++;
            refreshGeneration++;
            stateSignature = "";
            historySource = new SearchOptions(40, "", false);
            renderMessages(chatMessages, false);
            renderAttachments();
        }
        // A thread just added to chatOptions is not in the spinner yet: the list is drawn again.
        if (indexOfThread(threadId) >= 0) renderItems();
    }

    public final void openThread(String threadId) {
        if (threadId != null) {
            selectThread(threadId);
            loadConversation(threadId, true);
            return;
        }
        if (busy || apiClient.getSignedInUserId().isEmpty()) return;
        setLoading(true);
        executor.execute(() -> {
            try {
                mainHandler.post(new DispatchTask3(this, 8, apiClient.createConversation()));
            } catch (Exception e) {
                mainHandler.post(() -> {
                    setLoading(false);
                    showMessage(describeError(e, strings.getLabel(95)));
                });
            }
        });
    }

    /**
     * opened: a thread was picked and is shown from its first page; otherwise the shown thread is
     * refreshed in place. A pick of the thread whose first page is on its way is not sent twice.
     */
    public final void loadConversation(String threadId, boolean opened) {
        if (threadId.isEmpty() || opened && loadingInitial && threadId.equals(initialLoadThreadId)) return;
        int generation = ++sendGeneration;
        loadingOlder = false;
        if (opened) {
            loadingInitial = true;
            initialLoadThreadId = threadId;
            loadFailed = false;
            updateLoadingState();
        }
        executor.execute(new BackgroundTask(this, threadId, generation, opened));
    }

    public final void loadMore() {
        if (loadingOlder || loadingInitial || !historySource.enabled || conversationId.isEmpty()) return;
        loadingOlder = true;
        loadFailed = false;
        updateLoadingState();
        executor.execute(new LoadMessagesTask(this, conversationId, historySource.label, sendGeneration, chatContent.getHeight(), scrollView.getScrollY()));
    }

    /**
     * Takes the thread's page state: unsent attachments the server still holds come back into the
     * composer, and sending files waits for this state to be known.
     */
    public final void applyResult(String threadId, ListResult page) {
        conversationId = threadId;
        threadLoaded = true;
        attachmentsAllowed = !page.isFinal;
        if (page.hasMore) {
            HashSet<String> local = new HashSet<>();
            for (AgentMessage file : pendingFiles) if (file.senderLabel != null) local.add(file.senderLabel.getLabel());
            boolean restored = serverAttachments.isEmpty() && !page.extras.isEmpty();
            serverAttachments.clear();
            for (Attachment attachment : (List<Attachment>) page.extras) if (!local.contains(attachment.id)) serverAttachments.add(attachment);
            if (restored) showStatus(strings.getLabel(66), false);
        }
        renderAttachments();
        updateControls();
    }

    public final void showItems(List items) {
        chatMessages.clear();
        chatMessages.addAll(items);
        selectedIds.clear();
        for (ChatMessage message : chatMessages) selectedIds.add(message.text);
    }

    public final void clearResults() {
        // Only local placeholders have no id; they go once the send is known to have failed.
        for (Iterator<ChatMessage> it = chatMessages.iterator(); it.hasNext(); ) if (it.next().text.isEmpty()) it.remove();
        renderMessages(chatMessages, false);
    }

    public final void refreshRunViews(List messages) {
        runsChanged = false;
        renderMessages(messages, false);
    }

    public final void renderMessages(List messages, boolean toBottom) {
        if (messages.isEmpty()) {
            showEmptyState();
        } else {
            chatContent.removeAllViews();
            chatContent.addView(historyButton);
            for (Object message : messages) addMessage((ChatMessage) message, false, false);
        }
        showSuggestions(messages);
        updateLoadingState();
        if (toBottom || pendingScroll) {
            pendingScroll = false;
            scrollToBottom();
        }
    }

    public final void addMessage(ChatMessage message, boolean keep, boolean scroll) {
        if (keep) chatMessages.add(message);
        boolean mine = "user".equals(message.role);
        LinearLayout bubble = SharedHelpers.newLinearLayout(this, 1);
        bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
        bubble.setBackground(rounded(mine ? 0xFFEEF2FF : Color.WHITE));
        bubble.addView(createLabel(strings.getLabel(mine ? 89 : 3), 12, MUTED_TEXT_COLOR, true));
        if (!message.name.isEmpty()) {
            TextView body = createLabel(message.name, 15, TEXT_COLOR, false);
            body.setTextIsSelectable(true);
            bubble.addView(body);
        }
        for (Attachment attachment : (List<Attachment>) message.attachments) {
            bubble.addView(attachmentRow(attachment, message.metadata == null ? null : (String) message.metadata.get(attachment.id)));
        }
        for (TrimmedPair source : (List<TrimmedPair>) message.references) {
            TextView link = createLabel(strings.getLabel(99) + " \u00b7 " + source.key, 13, ACCENT_COLOR, false);
            link.setOnClickListener(new ClickRouter(this, 16, source));
            bubble.addView(link);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(8);
        chatContent.addView(bubble, params);
        if (scroll) scrollToBottom();
    }

    /**
     * An attachment of a sent message: tapping previews it privately; its stored file can be
     * removed while the message details stay.
     */
    public final LinearLayout attachmentRow(Attachment attachment, String transcript) {
        LinearLayout row = SharedHelpers.newLinearLayout(this, 1);
        row.setPadding(0, dp(6), 0, dp(2));
        row.addView(createLabel(attachment.displayName, 14, ACCENT_COLOR, false));
        boolean removed = transcribedIds.contains(attachment.id);
        TextView status = createLabel(formatSize(attachment.sizeBytes) + " \u00b7 " + strings.getLabel(removed ? 61 : 68), 12, MUTED_TEXT_COLOR, false);
        row.addView(status);
        if (transcript != null) {
            TextView text = createLabel(strings.getLabel(46) + ": " + transcript, 13, TEXT_COLOR, false);
            text.setTag("agent-audio-transcript");
            row.addView(text);
        }
        if (!removed) {
            row.setContentDescription(strings.getLabel(67) + ": " + attachment.displayName);
            row.setOnClickListener(new AudioItemClickListener(this, attachment, row, status, true));
            TextView remove = createLabel(strings.getLabel(59), 12, dangerColor, false);
            remove.setOnClickListener(new app.ui.ActionClickListener(this, attachment, row, remove, status));
            row.addView(remove);
        }
        return row;
    }

    public final void showEmptyState() {
        showEmptyState(strings.getLabel(36));
    }

    public final void showEmptyState(String text) {
        chatContent.removeAllViews();
        chatContent.addView(historyButton);
        TextView empty = createLabel(text, 15, MUTED_TEXT_COLOR, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(16), dp(40), dp(16), dp(40));
        chatContent.addView(empty);
    }

    /**
     * The control above the messages: older messages, their loading state, or a retry after a
     * failed load.
     */
    public final void updateLoadingState() {
        historyButton.setVisibility(loadFailed || loadingOlder || historySource.enabled ? View.VISIBLE : View.GONE);
        historyButton.setText(strings.getLabel(loadingOlder ? 29 : loadFailed ? 30 : 28));
        historyButton.setEnabled(!loadingOlder && !loadingInitial);
    }

    public final void setRefreshing(boolean refreshing) {
        loadingInitial = refreshing;
        updateLoadingState();
    }

    public final void finishLoading() {
        setLoading(false);
    }

    public final void setLoading(boolean loading) {
        if (loading) messageView.setText(strings.getLabel(32));
        newButton.setEnabled(!loading && !busy);
    }

    public final void scrollToBottom() {
        scrollView.scrollPending = true;
        scrollView.post(new c(14, scrollView));
    }

    // ---- sending ----

    public final int attachmentCount() {
        return pendingFiles.size() + serverAttachments.size();
    }

    public final boolean canAttach() {
        return sessionState.active && sessionState.premiumRemote && !closed;
    }

    public final String checkLimits(int count, int images, long bytes) {
        if (count > 4) return strings.getLabel(85);
        if (images > 2) return strings.getLabel(86);
        if (bytes > 33_554_432L) return strings.getLabel(87);
        return "";
    }

    /**
     * Checks local files together with the server attachments (all attached ones when server is
     * null); an empty answer means they may be sent.
     */
    public final String validateAttachments(ArrayList<AgentMessage> files, ArrayList<Attachment> server) {
        List<Attachment> sent = server == null ? serverAttachments : server;
        int images = 0;
        long bytes = 0L;
        for (AgentMessage file : files) {
            if (file.mimeType.isEmpty() || file.name.isEmpty()) return strings.getLabel(75);
            if (!d_2.isWithinSizeLimit(file.size, file.mimeType)) return strings.getLabel(76);
            if (file.mimeType.startsWith("image/")) images++;
            bytes += file.size;
        }
        for (Attachment attachment : sent) {
            if ("image".equals(attachment.kind)) images++;
            bytes += attachment.sizeBytes;
        }
        return checkLimits(files.size() + sent.size(), images, bytes);
    }

    public final String validateMessage(String threadId, AgentMessage message) {
        ArrayList<AgentMessage> files = new ArrayList<>(pendingFiles);
        files.add(message);
        return validateAttachments(files, null);
    }

    /**
     * Copies a picked file into private storage, named by its id; reading stops past 20 MiB, which
     * the size check then refuses.
     */
    public final AgentMessage createMessage(Uri uri, String name, String mimeType) throws IOException {
        String safeName = d_2.sanitizeFileName(name);
        String id = d_2.newClientId("local");
        File file = new File(localFileDir(), id);
        long size = 0L;
        try (InputStream input = getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(file)) {
            if (input == null) throw new IOException(strings.getLabel(80));
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) != -1 && size <= 20_971_520L; size += read) output.write(buffer, 0, read);
        }
        return new AgentMessage(id, file, safeName, d_2.resolveMimeType(mimeType, safeName), size, safeName);
    }

    public final void deleteMessage(String messageId) {
        deleteTempFile(new File(localFileDir(), messageId));
    }

    public final File localFileDir() {
        File dir = new File(getNoBackupFilesDir(), "agent_files");
        dir.mkdirs();
        return dir;
    }

    /**
     * Uploads the local files not uploaded yet (off the UI thread) and returns every one's
     * attachment.
     */
    public final List<Attachment> loadAttachments(String threadId, ArrayList files) throws Exception {
        ArrayList<Attachment> loaded = new ArrayList<>();
        uploading = true;
        try {
            for (AgentMessage file : (List<AgentMessage>) files) {
                if (file.senderLabel == null) file.senderLabel = apiClient.uploadAttachment(threadId, file.name, file.mimeType, file.size, file.uploadId, new DelegatingWorker(2, file));
                loaded.add(file.senderLabel.sender);
            }
        } finally {
            uploading = false;
        }
        return loaded;
    }

    /** The direct send (CommentUpdateTask 18), off the UI thread: a message's local files go to the open thread first. */
    public final void uploadAttachments(List files) throws Exception {
        loadAttachments(conversationId, new ArrayList(files));
    }

    /**
     * Sends text with the composer's uploaded attachments to the open thread (off the UI thread)
     * and returns the thread's page from cursor, "" for the newest.
     */
    public final ListResult sendMessage(String text, String cursor, boolean premium) throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        for (Attachment attachment : new ArrayList<>(serverAttachments)) ids.add(attachment.id);
        for (AgentMessage file : new ArrayList<>(pendingFiles)) if (file.senderLabel != null) ids.add(file.senderLabel.getLabel());
        apiClient.sendMessage(conversationId, text, d_2.newClientId("send"), ids);
        return apiClient.getConversation(conversationId, cursor, premium);
    }

    /** The thread after a direct send (CommentUpdateTask 19): the server's page, or the sent text while it has none. */
    public final void appendResponse(String text, ListResult result) {
        if (result.items.isEmpty()) addMessage(new ChatMessage("user", text, Collections.EMPTY_LIST), true, false);
        else showItems(result.items);
    }

    /**
     * Waits off the UI thread until an accepted task ends, so the reload that follows shows the
     * reply. A task still running after two minutes is left to the next visit.
     */
    public final void registerTask(String taskId) throws Exception {
        for (int attempt = 0; attempt < 120 && !destroyed; attempt++) {
            app.ui.WebSocketClient task = apiClient.getTaskStatus(taskId);
            String status = (String) task.httpClient;
            if ("completed".equals(status)) return;
            if ("failed".equals(status) || "cancelled".equals(status)) {
                throw new AgentException(((String) task.owner).isEmpty() ? strings.getLabel(97) : (String) task.owner);
            }
            Thread.sleep(1000L);
        }
        setStatus(strings.getLabel(98));
    }

    /**
     * The send reached the server: its attachments leave the composer.
     */
    public final void setMessages(ArrayList sentIds) {
        for (Iterator<Attachment> it = serverAttachments.iterator(); it.hasNext(); ) if (sentIds.contains(it.next().id)) it.remove();
        for (Iterator<AgentMessage> it = pendingFiles.iterator(); it.hasNext(); ) {
            AgentMessage file = it.next();
            if (file.senderLabel != null && sentIds.contains(file.senderLabel.getLabel())) {
                deleteTempFile(file.file);
                it.remove();
            }
        }
        renderAttachments();
    }

    public final void showSessionMessage(ChatMessage sent, String threadId) {
        showStatus(strings.getLabel(98), false);
    }

    /**
     * Names a new session with AI after its first exchange; naming is best effort.
     */
    public final void openSession(String threadId) {
        executor.execute(() -> {
            try {
                ThreadSummary named = apiClient.generateConversationTitle(threadId);
                mainHandler.post(() -> {
                    int index = indexOfThread(threadId);
                    if (destroyed || index < 0) return;
                    chatOptions.set(index, named);
                    renderItems();
                });
            } catch (Exception unnamed) {
                // The session keeps its first title.
            }
        });
    }

    public final void sendPrompt(String prompt) {
        inputField.setText(prompt);
        inputField.setSelection(inputField.length());
        new AgentActionListener(this, 4).onClick(sendButton);
    }

    public final void appendToInput(String text) {
        inputField.append(text);
        inputField.requestFocus();
    }

    /**
     * Opens a result's page the way a source link opens (ClickRouter 16).
     */
    public final void openResult(d_2 result) {
        new ClickRouter(this, 16, new TrimmedPair((String) result.data, (String) result.source)).onClick(suggestionList);
    }

    /**
     * Above the composer, the results the last reply carries: tapping one's text adds it to the
     * message, the arrow opens it, and each question suggested about it is sent with its text. A
     * send clears them (CommentUpdateTask 20).
     */
    public final void showSuggestions(List messages) {
        suggestionList.removeAllViews();
        List<d_2> results = messages.isEmpty() ? Collections.EMPTY_LIST : ((ChatMessage) messages.get(messages.size() - 1)).results;
        for (d_2 result : results) {
            LinearLayout row = SharedHelpers.newLinearLayout(this, 0);
            row.setGravity(Gravity.CENTER_VERTICAL);
            SharedHelpers.addWeighted(0, -2, 1f, row, actionLabel((String) result.data, new ChatClickListener(this, result, 0)));
            TextView open = actionLabel("\u2197", new ChatClickListener(this, result, 1));
            open.setContentDescription(strings.getLabel(99));
            row.addView(open);
            suggestionList.addView(row);
            for (String subject : (List<String>) result.target) suggestionList.addView(actionLabel(subject, new ActionClickListener5(16, this, result, subject)));
        }
        hasSuggestions = !results.isEmpty();
    }

    // ---- voice messages and saved recordings ----

    /**
     * A send with audio goes through the on-disk outbox, which uploads and sends it even after
     * the screen closed.
     */
    public final void handleAudioSend(String threadId) {
        String text = SharedHelpers.trimmedText(inputField);
        ArrayList<AttachmentPayload> inputs = new ArrayList<>();
        for (AgentMessage file : pendingFiles) inputs.add(new AttachmentPayload(file.file, file.name, file.mimeType, file.size, file.uploadId, file.senderLabel == null ? "" : file.senderLabel.getLabel()));
        for (Attachment attachment : serverAttachments) inputs.add(new AttachmentPayload(null, attachment.displayName, attachment.mimeType, attachment.sizeBytes, "upload_" + AudioOutbox.sha256Hex(attachment.id.getBytes()).substring(0, 32), attachment.id));
        ArrayList<AgentMessage> files = new ArrayList<>(pendingFiles);
        setBusy(true);
        executor.execute(() -> {
            try {
                store.enqueue(threadId, text, inputs);
                mainHandler.post(() -> {
                    for (AgentMessage file : files) deleteTempFile(file.file);
                    pendingFiles.removeAll(files);
                    serverAttachments.clear();
                    inputField.setText("");
                    setBusy(false);
                    renderAttachments();
                    schedulePoll(0L);
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    setBusy(false);
                    showMessage(strings.getLabel(51));
                });
            }
        });
    }

    public final void schedulePoll(long delayMs) {
        if (destroyed || store == null) return;
        mainHandler.removeCallbacks(audioPoll);
        mainHandler.postDelayed(audioPoll, delayMs);
    }

    /**
     * Retry (true) or cancel a queued voice message; the queue is polled again right after.
     */
    public final void handleRunAction(String messageId, RunSnapshot run, boolean retry) {
        if (!retry) showStatus(strings.getLabel(50), false);
        executor.execute(() -> {
            try {
                if (retry) store.retryFailed(messageId);
                else store.requestCancel(messageId);
            } catch (Exception e) {
                mainHandler.post(() -> showMessage(describeError(e, strings.getLabel(51))));
            }
            mainHandler.post(() -> schedulePoll(0L));
        });
    }

    public final void scheduleRetry(long delayMs) {
        if (destroyed || conversationId.isEmpty() || !sessionState.premiumAll) return;
        retryScheduled = true;
        mainHandler.removeCallbacks(draftPoll);
        mainHandler.postDelayed(draftPoll, delayMs);
    }

    public final HashSet hiddenIds(String threadId) {
        try {
            return store == null ? new HashSet() : store.pendingAttachmentIds(threadId);
        } catch (Exception unreadable) {
            return null;
        }
    }

    /**
     * Saved recordings whose transcript is ready join the composer's attachments.
     */
    public final void applyReady(String threadId, ArrayList<Attachment> ready) {
        if (!threadId.equals(conversationId)) return;
        HashSet<String> known = new HashSet<>();
        for (Attachment attachment : serverAttachments) known.add(attachment.id);
        for (Attachment attachment : ready) if (known.add(attachment.id)) serverAttachments.add(attachment);
    }

    public final void toggleAttachment(AttachmentEntry entry, boolean retry) {
        if (conversationId.isEmpty() || !pendingAttachments.add(entry.attachment.id)) return;
        renderAttachments();
        executor.execute(new UiTask3(this, retry, conversationId, entry, d_2.newClientId("retry")));
    }

    public final void resetState() {
        hasSignature = false;
        retryScheduled = false;
        retryDelayMs = 2500L;
    }

    // ---- attachments in the composer ----

    public final void startRequest(Attachment attachment, Runnable done) {
        pendingRequest = attachment;
        setBusy(true);
        showStatus(strings.getLabel(56), false);
        executor.execute(new CommentUpdateTask(this, attachment, done, 17));
    }

    public final void hideProgress() {
        pendingRequest = null;
        updateControls();
    }

    public final void renderAttachments() {
        attachmentRow.removeAllViews();
        for (AgentMessage file : pendingFiles) attachmentChip(file.name + " \u00b7 " + formatSize(file.size), new ClickRouter(this, 14, file));
        for (Attachment attachment : serverAttachments) attachmentChip(attachment.displayName + " \u00b7 " + formatSize(attachment.sizeBytes), new ClickRouter(this, 15, attachment));
        for (AttachmentEntry draft : attachmentCards) {
            LinearLayout row = attachmentChip(draft.attachment.displayName + " \u00b7 " + strings.getLabel("failed".equals(draft.name) ? 52 : 44), null);
            if (pendingAttachments.contains(draft.attachment.id)) continue;
            if ("failed".equals(draft.name)) row.addView(actionLabel(strings.getLabel(54), new ThreadToggleListener(this, draft, 0)));
            row.addView(actionLabel(strings.getLabel(55), new ThreadToggleListener(this, draft, 1)));
        }
        for (MessageItem item : messageItems) {
            RunSnapshot run = null;
            for (RunSnapshot candidate : runs) if (candidate.id.equals(item.id)) run = candidate;
            String state = item.cancel ? strings.getLabel(50) : "transcription_failed".equals(item.state) ? strings.getLabel(52)
                : item.accepted ? strings.getLabel(48) : "processing".equals(item.state) ? strings.getLabel(44) : strings.getLabel(47);
            LinearLayout row = attachmentChip(strings.getLabel(45) + " \u00b7 " + state, null);
            if (item.cancel) continue;
            if (item.paused || "transcription_failed".equals(item.state)) row.addView(actionLabel(strings.getLabel(54), new ItemActionListener(this, item.id, run, 0)));
            if (!item.accepted || item.paused) row.addView(actionLabel(strings.getLabel(49), new ItemActionListener(this, item.id, run, 1)));
        }
        attachmentRow.setVisibility(attachmentRow.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        updateControls();
    }

    public final LinearLayout attachmentChip(String text, View.OnClickListener remove) {
        LinearLayout row = SharedHelpers.newLinearLayout(this, 0);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(rounded(0xFFEEF2FF));
        row.setPadding(dp(10), dp(4), dp(6), dp(4));
        SharedHelpers.addWeighted(0, -2, 1f, row, createLabel(text, 13, TEXT_COLOR, false));
        if (remove != null) {
            TextView action = actionLabel("\u00d7", remove);
            action.setContentDescription(strings.getLabel(55));
            row.addView(action);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(4);
        attachmentRow.addView(row, params);
        return row;
    }

    public final TextView actionLabel(String text, View.OnClickListener listener) {
        TextView action = createLabel(text, 14, ACCENT_COLOR, true);
        action.setPadding(dp(10), dp(6), dp(6), dp(6));
        action.setOnClickListener(listener);
        return action;
    }

    public final void clearAttachments() {
        for (AgentMessage file : pendingFiles) deleteTempFile(file.file);
        pendingFiles.clear();
        setExiting(false);
    }

    public final void cancelActiveWork() {
        releaseRecorder();
        stopAudio();
        sendGeneration++;
        refreshGeneration++;
        refreshQueued = false;
        mainHandler.removeCallbacks(audioPoll);
        mainHandler.removeCallbacks(draftPoll);
    }

    public final void setExiting(boolean exiting) {
        closed = exiting;
    }

    public final void lockInput() {
        updateControls();
        inputField.clearFocus();
        hideKeyboard();
    }

    public final void pickMedia(boolean image) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(image ? "image/*" : "*/*");
        if (!image) intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/pdf", "text/*", "audio/*"});
        try {
            startActivityForResult(intent, image ? 47_201 : 47_202);
        } catch (ActivityNotFoundException e) {
            showMessage(strings.getLabel(74));
        }
    }

    // ---- recording ----

    public final void startRecording() {
        if (recorder != null || busy) return;
        recordingFile = new File(localFileDir(), d_2.newClientId("voice"));
        MediaRecorder created = new MediaRecorder();
        try {
            created.setAudioSource(MediaRecorder.AudioSource.MIC);
            created.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            created.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            created.setMaxDuration(300_000);
            created.setOutputFile(recordingFile.getAbsolutePath());
            created.setOnInfoListener(new RecorderInfoListener(this, 3));
            created.setOnErrorListener(new RecorderErrorListener(this, 3));
            created.prepare();
            created.start();
        } catch (Exception e) {
            created.release();
            deleteTempFile(recordingFile);
            showMessage(strings.getLabel(82));
            return;
        }
        recorder = created;
        recordingStartedAt = SystemClock.elapsedRealtime();
        showStatus(strings.getLabel(81), false);
        updateControls();
    }

    /**
     * limitReached: the recorder stopped at its maximum length. A recording under a second or
     * without data is dropped.
     */
    public final void stopRecording(boolean limitReached) {
        MediaRecorder active = recorder;
        if (active == null) return;
        recorder = null;
        boolean saved = SystemClock.elapsedRealtime() - recordingStartedAt >= 1000L;
        try {
            active.stop();
        } catch (RuntimeException e) {
            saved = false;
        }
        active.release();
        File file = recordingFile;
        recordingFile = null;
        if (!saved || !file.isFile() || file.length() <= 0L) {
            deleteTempFile(file);
            showMessage(strings.getLabel(83));
        } else {
            pendingFiles.add(new AgentMessage(file.getName(), file, "recording.m4a", "audio/mp4", file.length(), strings.getLabel(45)));
            showStatus(limitReached ? strings.getLabel(84) : "", false);
        }
        renderAttachments();
    }

    public final void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        deleteTempFile(recordingFile);
        recordingFile = null;
    }

    // ---- previews ----

    public final void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        deleteTempFile(audioFile);
        audioFile = null;
        currentAudioId = "";
    }

    public final File resolveAttachmentFile(Attachment attachment, CacheInitializer download) throws IOException {
        File dir = new File(getCacheDir(), "agent_attachment_content");
        dir.mkdirs();
        File file = File.createTempFile("preview", ".bin", dir);
        Files.write(file.toPath(), (byte[]) download.value);
        return file;
    }

    public final Bitmap decodeImage(File file) {
        return AppUtils.decodeSampledBitmap(new FileInputSource(file, 0));
    }

    public final Bitmap renderPdfPreview(File file) throws IOException {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             PdfRenderer.Page page = renderer.openPage(0)) {
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public final void deleteTempFile(File file) {
        if (file != null) file.delete();
    }

    public static String formatSize(long bytes) {
        return OnlyIdeasActivity.formatBytes(bytes);
    }

    // ---- state and status ----

    public final void setBusy(boolean value) {
        busy = value;
        updateControls();
    }

    /**
     * The reply is in, or the send ended: the screen is free again and the send progress goes; an
     * error shown for it stays.
     */
    public final void setSending(boolean sending) {
        busy = sending;
        if (!sending && statusView.getCurrentTextColor() != dangerColor) showStatus("", false);
        updateControls();
    }

    public final void updateControls() {
        boolean signedIn = apiClient != null && !apiClient.getSignedInUserId().isEmpty();
        boolean idle = !busy && !uploading && recorder == null && !closed;
        sendButton.setEnabled(idle && sessionState.active && sessionState.limit > 0);
        attachButton.setEnabled(idle && canAttach() && attachmentCount() < 4);
        micButton.setEnabled(recorder != null || idle && sessionState.remoteAvailable && canAttach() && attachmentCount() < 4);
        micButton.setText(strings.getLabel(recorder == null ? 41 : 42));
        newButton.setEnabled(!busy && signedIn && !closed);
        conversationSpinner.setEnabled(!busy && !closed);
        inputField.setEnabled(signedIn && !closed);
    }

    public final void showStatus(String text, boolean error) {
        statusView.setText(text);
        statusView.setTextColor(error ? dangerColor : MUTED_TEXT_COLOR);
        statusView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void showMessage(String text) {
        showStatus(text, true);
    }

    /**
     * For background work: the status line is set on the UI thread.
     */
    public final void setStatus(String text) {
        mainHandler.post(() -> showStatus(text, false));
    }

    public final String describeError(Exception error, String fallback) {
        if (error instanceof HttpErrorException) return ((HttpErrorException) error).errorMessage(fallback);
        if ((error instanceof AgentException || error instanceof ChatException) && error.getMessage() != null) return error.getMessage();
        return fallback;
    }

    public final void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getSystemService("input_method");
        if (keyboard != null) keyboard.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    }

    public final void openMenu() {
        int[] actions = {6, 9, 10, 8};
        String[] labels = {strings.getLabel(11), strings.getLabel(6), strings.getLabel(30), strings.getLabel(1)};
        new AlertDialog.Builder(this).setTitle(strings.getLabel(10))
            .setItems(labels, (dialog, which) -> new AgentActionListener(this, actions[which]).onClick(menuButton))
            .setNegativeButton(android.R.string.cancel, null).show();
    }

    // ---- views ----

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final GradientDrawable rounded(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(12));
        return background;
    }

    public final TextView createLabel(String text, int sizeSp, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(sizeSp);
        label.setTextColor(color);
        if (bold) label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
        return label;
    }

    public final Button createButton(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setContentDescription(text);
        button.setTextColor(primary ? Color.WHITE : ACCENT_COLOR);
        button.setBackground(rounded(primary ? ACCENT_COLOR : Color.TRANSPARENT));
        button.setMinHeight(dp(44));
        return button;
    }
}
