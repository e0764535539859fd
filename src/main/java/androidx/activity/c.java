/*
 * Packs many unrelated deferred tasks into one Runnable. The constructor stores an action number
 * and a target, and run casts the target to the type that number expects and performs that action.
 * Most branches are a single call. The larger ones react to a chat socket opening, fetch a
 * transcription and hand the outcome to the UI thread, recompute a pending mention lookup, and
 * write a queue of strings to preferences. Any number outside 0 to 17 falls to the last branch,
 * which logs a timeout and completes an intent-processing task.
 */
package androidx.activity;

import app.agent.ui.PostingTextWatcher;
import app.agent.ui.RequestMatcher;
import app.agent.ui.RequestTask2;
import app.agent.ui.RequestsPanel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;
import art.lazying.echomind.OnlyIdeasReaderActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

import app.transport.guard.EventStoreGuard;

import org.json.JSONArray;

import reward.IntentServiceTask;
import app.reward.RewardPresentationState;

import eventstore.SqliteEventStore;

import app.ui.AiMessageRef;
import app.ui.AccountStore;
import app.ui.ChatRef;
import app.ui.ChatScrollView;
import app.ui.CommentOutbox;
import app.ui.ConversionRecord;
import app.ui.DelegatingWorker;
import app.ui.DispatchTask3;
import app.ui.EchoMindRepository;
import app.ui.EchoMindSocketListener;
import app.ui.EditState;
import app.ui.InviteFieldsUpdater;
import app.ui.MainActivityTask2;
import app.ui.PurchaseFlow;
import app.ui.ResultListener;
import app.ui.SpeechSession;
import app.ui.TextTriple;
import app.ui.ThemeSelectionListener;
import app.ui.WebSocketClient;

import work.ScheduledWork;

// Runs one of several actions, selected by c, on the object held in d.
public final class c implements Runnable {
    /**
     * The number and the target must match: if d is not of the type the chosen branch casts to,
     * run throws ClassCastException.
     */
    public final int c;
    public final Object d;

    public c(int i, Object obj) {
        this.c = i;
        this.d = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.c) {
            case 0:
                ((m_2) this.d).invalidateOptionsMenu();
                return;
            case 1:
                // Runs the pending runnable at most once, because the field is cleared after it
                // runs, so a later run of this branch finds null and does nothing.
                l pending = (l) this.d;
                Runnable runnable = pending.d;
                if (runnable != null) {
                    runnable.run();
                    // If the runnable throws, this line is skipped and the runnable stays pending.
                    pending.d = null;
                    return;
                }
                return;
            case 2:
                o_2.a((o_2) this.d);
                return;
            case 3:
                ((ScheduledWork) this.d).perform();
                return;
            case 4:
                // Handles a socket that has just connected; a null owner means there is no
                // activity to update, so the branch stops.
                WebSocketClient webSocketClient = (WebSocketClient) ((EchoMindSocketListener) this.d).owner;
                MainActivity mainActivity = (MainActivity) webSocketClient.owner;
                if (mainActivity == null) {
                    return;
                }
                mainActivity.enhancementRequests.logEvent("chat");
                // Cancels the scheduled task, zeroes the retry count and clears the error flag,
                // then requests settings, flushes pending settings and reloads conversations.
                mainActivity.cancelScheduledTask();
                mainActivity.cacheRetryCount = 0;
                mainActivity.chatSocketConnected = true;
                mainActivity.hasError = false;
                mainActivity.showErrorMessage(mainActivity.localize("Chat socket connected.", "聊天连接已建立。", "チャットに接続しました。"));
                mainActivity.sendSocketRequest("load_settings", null);
                mainActivity.flushPendingSettings();
                mainActivity.loadConversations(false);
                mainActivity.loadConversationIfNeeded();
                mainActivity.flushPendingConversation();
                EchoMindRepository echoMindRepository = mainActivity.conversationStore;
                // Collects messages to resend. It keeps only conversations whose id passes
                // isServerId, only messages that are both mine and queued, and only non-empty
                // text. For example, a queued own message with text "hi" in a server conversation
                // becomes one triple of conversation id, text and client message id.
                ArrayList queued = new ArrayList();
                Iterator it = echoMindRepository.loadConversations().iterator();
                while (it.hasNext()) {
                    String conversationId = ((ChatRef) it.next()).id;
                    if (EchoMindRepository.isServerId(conversationId)) {
                        Iterator it2 = echoMindRepository.loadMessages(conversationId).iterator();
                        while (it2.hasNext()) {
                            AiMessageRef aiMessageRef = (AiMessageRef) it2.next();
                            if (aiMessageRef.mine && aiMessageRef.queued) {
                                String senderId = aiMessageRef.clientMessageId;
                                String text = aiMessageRef.content;
                                if (!text.isEmpty()) {
                                    queued.add(new TextTriple(conversationId, text, senderId));
                                }
                            }
                        }
                    }
                }
                Iterator it3 = queued.iterator();
                // i counts only the sends that returned true, so failed sends are left out of the
                // notice below.
                int i = 0;
                while (it3.hasNext()) {
                    if (mainActivity.sendTextMessage((TextTriple) it3.next())) {
                        i++;
                    }
                }
                if (i > 0) {
                    // The plural ending depends on the count: 1 gives "Resending 1 queued Chat
                    // message..." and 3 gives "Resending 3 queued Chat messages...".
                    mainActivity.showErrorMessage("Resending " + i + " queued Chat message" + (i == 1 ? "" : "s") + "...");
                }
                // After the resend pass, posts follow-up task 14 to the main handler.
                mainActivity.mainHandler.post(new MainActivityTask2(mainActivity, 14));
                return;
            case 5:
                WebSocketClient socketClient = (WebSocketClient) ((EchoMindSocketListener) this.d).owner;
                // Same owner lookup as the connect branch, but here the activity is cast to
                // ResultListener and told to cancel.
                Activity activity = (Activity) socketClient.owner;
                if (activity == null) {
                    return;
                }
                ((ResultListener) activity).onCancel();
                return;
            case 6:
                ((SpeechSession) this.d).finish();
                return;
            case 7:
                ((TextView) this.d).setText("Image unavailable");
                return;
            case 8:
                ((InviteFieldsUpdater) this.d).applyInviteState(new EditState(false, false, true, true));
                return;
            case 9:
                ThemeSelectionListener themeSelectionListener = (ThemeSelectionListener) this.d;
                MainActivity themeActivity = themeSelectionListener.activity;
                themeActivity.showTab(themeActivity.screenMode);
                return;
            case 10:
                ((OnlyIdeasDiscussionActivity) this.d).briefLoaded = false;
                return;
            case 11:
                OnlyIdeasReaderActivity onlyIdeasReaderActivity = (OnlyIdeasReaderActivity) this.d;
                try {
                    // The fetch runs on whatever thread runs this task. Its record is passed back
                    // on the UI thread with action 2, and any exception with action 3.
                    ConversionRecord record = onlyIdeasReaderActivity.storage.fetchTranscription(onlyIdeasReaderActivity.paperId, onlyIdeasReaderActivity.conversionId);
                    onlyIdeasReaderActivity.runOnUiThread(new DispatchTask3(onlyIdeasReaderActivity, 2, record));
                    return;
                } catch (Exception e) {
                    onlyIdeasReaderActivity.runOnUiThread(new DispatchTask3(onlyIdeasReaderActivity, 3, e));
                    return;
                }
            case 12:
                PurchaseFlow purchaseManager = (PurchaseFlow) ((CommentOutbox) this.d).storage;
                // The reconnect event is logged only while the purchase flow reports it is ready.
                if (!purchaseManager.isReady()) {
                    return;
                }
                purchaseManager.analytics.log("store_reconnecting");
                return;
            case 13:
                ((AccountStore) this.d).clearAllCaches();
                return;
            case 14:
                ChatScrollView chatScrollView = (ChatScrollView) this.d;
                // Scrolling happens only while the view is attached. It keeps the current
                // horizontal offset and moves to the bottom offset computed from the view's
                // current height.
                if (chatScrollView.isAttachedToWindow()) {
                    chatScrollView.scrollTo(chatScrollView.getScrollX(), chatScrollView.computeBottomScroll(chatScrollView.getHeight()));
                    return;
                }
                return;
            case 15:
                RequestsPanel requestsPanel = ((PostingTextWatcher) this.d).owner;
                if (!requestsPanel.isAlive()) {
                    return;
                }
                EditText editText = requestsPanel.composer;
                // The incremented closeCount is handed to the delayed lookup as its generation.
                // removeCallbacksAndMessages(null) drops every pending callback on this handler,
                // not only earlier lookups.
                int generation = requestsPanel.closeCount + 1;
                requestsPanel.closeCount = generation;
                Handler handler = requestsPanel.mainHandler;
                handler.removeCallbacksAndMessages(null);
                requestsPanel.contextUsers = new JSONArray();
                // Removes the mention candidates that RequestMatcher mode 3 accepts for this
                // panel.
                requestsPanel.mentionCandidates.values().removeIf(new RequestMatcher(3, requestsPanel));
                if (requestsPanel.overview != null && requestsPanel.isAlive()) {
                    requestsPanel.renderWorkspaces();
                    String content = editText.getText().toString();
                    int selectionStart = editText.getSelectionStart();
                    String mentionQuery = RequestsPanel.mentionQuery(selectionStart, content);
                    requestsPanel.mentionToken = mentionQuery;
                    String workspaceId = requestsPanel.workspaceId;
                    // A lookup is scheduled only when all four conditions hold: a mention query
                    // was found at the cursor, nothing is loading, the overview's
                    // chat_requests_version is at least 1, and no composing span is active. A
                    // missing version key reads as 0 through optInt, which blocks the lookup.
                    // getComposingSpanStart returns -1 when there is no composing text.
                    if (mentionQuery != null && !requestsPanel.loading && requestsPanel.overview.optInt("chat_requests_version") >= 1 && BaseInputConnection.getComposingSpanStart(editText.getText()) < 0) {
                        // Waits 200 ms before the lookup. A missing owner_id reads as 0 through
                        // optLong.
                        handler.postDelayed(new RequestTask2(requestsPanel, generation, workspaceId, mentionQuery, content, selectionStart, requestsPanel.overview.optLong("owner_id")), 200L);
                        return;
                    }
                    return;
                }
                return;
            case 16:
                RewardPresentationState rewardPresentationState = (RewardPresentationState) this.d;
                ((SqliteEventStore) ((EventStoreGuard) rewardPresentationState.lastDay)).runLocked(new DelegatingWorker(9, rewardPresentationState));
                return;
            case 17:
                AccountStore appStore = (AccountStore) this.d;
                // Holds the deque's monitor while iterating, so code that locks the same deque
                // cannot change it mid-join.
                synchronized ((ArrayDeque) appStore.fourth) {
                    SharedPreferences.Editor editor = ((SharedPreferences) appStore.second).edit();
                    String key = (String) appStore.first;
                    StringBuilder builder = new StringBuilder();
                    // Every entry is followed by the separator, including the last one.
                    for (String entry : (ArrayDeque<String>) appStore.fourth) {
                        builder.append(entry);
                        builder.append((String) appStore.third);
                    }
                    // With entries "a" and "b" and separator ";", the stored string is "a;b;".
                    // apply writes it asynchronously.
                    editor.putString(key, builder.toString()).apply();
                    return;
                }
            default:
                IntentServiceTask intentServiceTask = (IntentServiceTask) this.d;
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + intentServiceTask.intent.getAction() + " finishing.");
                // Completes the task with a null result after the timeout warning is logged.
                intentServiceTask.completion.trySetResult(null);
                return;
        }
    }
}
