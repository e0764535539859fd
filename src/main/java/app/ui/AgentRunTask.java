/*
 * Runs one of two background jobs, chosen by the constructor, which stores its arguments in the
 * same nine loosely typed fields. Action 0 asks the account repository for a provider sign-in URL
 * and hands the result, or an error text, to the UI thread. Action 1 sends an agent message in
 * three phases. First it prepares the conversation and attachments. Next it sends, retrying when
 * the failure is retryable. If sending fails, it reloads the conversation to see whether the
 * message and a reply reached the server anyway. Both phases post their outcome to the activity's
 * main handler.
 */
package app.ui;

import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import app.agent.ui.AgentErrorTask;
import app.agent.ui.AgentException;
import app.agent.ui.Attachment;
import app.agent.ui.ChatUpdateTask;
import app.agent.ui.ListResult;
import app.agent.ui.Entitlements;
import app.agent.ui.ThreadSummary;
import app.agent.ui.SessionLoadRunnable;
import app.agent.ui.ChatMessage;
import shared.CacheInitializer;
import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;
import androidx.activity.m_2;
import androidx.activity.result.d_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Background work for provider sign-in and for sending an agent message. */
public final class AgentRunTask implements Runnable {
    /**
     * 0 selects provider sign-in; run treats every other value as the agent send.
     */
    public final int action;
    public final m_2 host;
    /**
     * Holds the sign-in method for action 0, and for action 1 the conversation id, where empty
     * means a new conversation must be created.
     */
    public final String conversationId;
    /**
     * The remaining fields change meaning per action: credential state or image list, provider
     * button or existing files, value or message text, state button or thread id, auto flag or
     * title replacement, message view or the baseline set of message ids.
     */
    public final Object values;
    public final Object items;
    public final String peer;
    public final Object label;
    public final boolean enabled;
    public final Object holder;

    /**
     * Builds a sign-in job; both buttons and the text view go to whichever UI task reports the
     * outcome.
     */
    public AgentRunTask(MainActivity activity, String method, String value, boolean auto, ChatThreadState credential, Button providerButton, Button state, TextView message) {
        this.action = 0;
        this.host = activity;
        this.conversationId = method;
        this.peer = value;
        this.enabled = auto;
        this.values = credential;
        this.items = providerButton;
        this.label = state;
        this.holder = message;
    }

    /**
     * Builds a send job; aborted is the baseline set of message ids, which the recovery phase uses
     * to tell a newly stored message from older ones.
     */
    public AgentRunTask(AgentActivity activity, String attachment, ArrayList params, ArrayList error, String expected, String conversation, boolean live, HashSet aborted) {
        this.action = 1;
        this.host = activity;
        this.conversationId = attachment;
        this.values = params;
        this.items = error;
        this.peer = expected;
        this.label = conversation;
        this.enabled = live;
        this.holder = aborted;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                MainActivity activity = (MainActivity) host;
                try {
                    String result = activity.accountRepository.providerSignInUrl(conversationId, peer, enabled, (ChatThreadState) values);
                    activity.runOnUiThread(new UiTask5(activity, (Button) items, (Button) label, (TextView) holder, result, 5));
                } catch (Exception cause) {
                    // Only a ValidationException message is shown as is; every other failure gets
                    // the generic network text.
                    String message = cause instanceof ValidationException ? cause.getMessage() : "Provider sign-in is unavailable. Check the network and try again.";
                    activity.runOnUiThread(new ButtonResetTask((Button) items, (Button) label, (TextView) holder, message));
                }
                return;
            }
            default: {
                AgentActivity agent = (AgentActivity) host;
                ArrayList images = (ArrayList) values;
                ArrayList files = (ArrayList) items;
                String text = peer;
                String threadId = (String) label;
                boolean replaceTitle = enabled;
                Set baseline = (HashSet) holder;
                Handler ui = agent.mainHandler;
                ArrayList sentFiles = new ArrayList<>();
                String id = conversationId;

                // Preparation: failures here are reported as plain errors.
                try {
                    // The id of the created conversation replaces the empty one for the rest of
                    // the run, including the recovery lookup.
                    if (id.isEmpty()) {
                        ThreadSummary created = agent.apiClient.createConversation();
                        id = created.threadId;
                        ui.post(new ChatUpdateTask(agent, created, id, 1));
                    }
                    List loaded = agent.loadAttachments(id, images);
                    // Merges into a copy: existing files keep their order and loaded attachments
                    // are appended only when their id is new, so files [a, b] and loaded [b, c]
                    // give [a, b, c].
                    ArrayList current = new ArrayList<>(files);
                    HashSet seen = new HashSet<>();
                    for (Object item : current) {
                        seen.add(((Attachment) item).id);
                    }
                    for (Object item : loaded) {
                        Attachment attachment = (Attachment) item;
                        if (seen.add(attachment.id)) {
                            current.add(attachment);
                        }
                    }
                    // The count of images and the total bytes cover the merged list; a non-empty
                    // answer from checkLimits is the limit message, thrown so the catch below
                    // reports it.
                    int imageCount = 0;
                    long bytes = 0L;
                    for (Object item : current) {
                        Attachment attachment = (Attachment) item;
                        if ("image".equals(attachment.kind)) {
                            imageCount++;
                        }
                        bytes += attachment.sizeBytes;
                    }
                    String limit = agent.checkLimits(current.size(), imageCount, bytes);
                    if (!limit.isEmpty()) {
                        throw new AgentException(limit);
                    }
                    // Ids are collected only after the limit check passes, and this list is what
                    // the send and every later task receive.
                    for (Object item : current) {
                        sentFiles.add(((Attachment) item).id);
                    }
                    ui.post(new CommentUpdateTask(agent, text, current, 20));
                } catch (Exception error) {
                    // Any preparation failure, including a limit breach, ends the run without a
                    // send attempt.
                    ui.post(new AgentErrorTask(agent, error, 2));
                    return;
                }

                // Sending: retryable failures are retried up to three attempts in total.
                Exception failure;
                try {
                    CacheInitializer sent;
                    // The attempt counter counts failed tries: the first retryable failure waits
                    // 500 ms, the second waits 1000 ms, and the third is rethrown. An interrupt
                    // stops retrying early, and an interrupted sleep also ends in the outer catch.
                    for (int attempt = 0; ; ) {
                        try {
                            sent = agent.apiClient.sendMessage(id, text, threadId, sentFiles);
                            break;
                        } catch (Exception retryable) {
                            if (!CommentOutbox.isRetryable(retryable)) {
                                throw retryable;
                            }
                            if (++attempt >= 3 || Thread.currentThread().isInterrupted()) {
                                throw retryable;
                            }
                            agent.setStatus(agent.strings.getLabel(91));
                            Thread.sleep(attempt * 500L);
                        }
                    }
                    String status = (String) sent.status;
                    // Queued or running means the reply comes later. The task id in sent.value
                    // must then be non-empty and is registered; if it is missing, the send is
                    // treated as failed and goes to recovery.
                    if ("queued".equals(status) || "running".equals(status)) {
                        if (((String) sent.value).isEmpty()) {
                            throw new AgentException(agent.strings.getLabel(97));
                        }
                        agent.setStatus(agent.strings.getLabel(92));
                        agent.registerTask((String) sent.value);
                    }
                    // On success the premium flag for reloading the conversation comes from the
                    // freshly fetched list's entitlements, not from the session state.
                    d_2 list = agent.apiClient.getConversations();
                    d_2 client = agent.apiClient;
                    Entitlements entitlements = (Entitlements) list.target;
                    ListResult active = client.getConversation(id, "", entitlements.premium);
                    ui.post(new BackgroundTask2(agent, list, id, sentFiles, active, replaceTitle, 1));
                    return;
                } catch (Exception error) {
                    // The failure is kept and handed to the final task together with whatever
                    // recovery finds.
                    failure = error;
                }

                // The send may have reached the server: look for the new user message and a reply to it.
                ListResult detail;
                // Recovery uses the session's premium flag, and a failed reload is treated like
                // finding nothing.
                if (!id.isEmpty()) {
                    try {
                        detail = agent.apiClient.getConversation(id, "", agent.sessionState.premium);
                    } catch (Exception error) {
                        detail = null;
                    }
                } else {
                    detail = null;
                }
                ChatMessage userMessage = null;
                if (detail != null) {
                    List messages = detail.items;
                    if (messages != null && !messages.isEmpty()) {
                        // Scans newest first for a user message whose id, read from its text
                        // field, is absent from the baseline and whose name equals the sent text.
                        for (int index = messages.size() - 1; index >= 0; index--) {
                            ChatMessage message = (ChatMessage) messages.get(index);
                            if (message != null) {
                                String messageId = message.text;
                                if ("user".equals(message.role) && !messageId.isEmpty() && !baseline.contains(messageId)
                                        && text.equals(message.name)) {
                                    userMessage = message;
                                    break;
                                }
                            }
                        }
                    }
                }
                boolean answered = false;
                if (userMessage != null) {
                    List messages = detail.items;
                    // The send counts as answered when some assistant message's text equals the
                    // trimmed id of that user message.
                    String replyId = d_2.trimOrEmpty(userMessage.text);
                    if (!replyId.isEmpty() && messages != null) {
                        for (Object item : messages) {
                            ChatMessage message = (ChatMessage) item;
                            if (message != null && "assistant".equals(message.role) && replyId.equals(message.text)) {
                                answered = true;
                                break;
                            }
                        }
                    }
                }
                // Posted in every failure case; when nothing matched, userMessage is null and
                // answered is false.
                ui.post(new SessionLoadRunnable(agent, detail, id, userMessage, sentFiles, answered, replaceTitle, text, failure));
                return;
            }
        }
    }
}
