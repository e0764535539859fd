/*
 * Runs one of sixteen follow-up actions, picked by an integer kind and fed a target and a payload
 * that each branch casts to the types it needs. Callers build the task with the action's receiver
 * and its argument and hand it to a thread or executor. A target or payload of the wrong type for
 * its kind fails with ClassCastException inside run. Branches that touch views expect the UI
 * thread, while kind 6 posts its outcome through PushNotifications.postToMain. Kind 14 and the
 * default branch wrap thread setup and callable completion.
 */
package app.ui;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import app.agent.http.AgentApiClient;
import app.agent.ui.Attachment;
import app.agent.ui.PendingAction;
import app.agent.ui.ThreadSummary;
import app.reward.RewardIntentHandler;
import app.reward.ImageDownload;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;
import art.lazying.echomind.OnlyIdeasReaderActivity;
import art.lazying.echomind.agent.AgentActivity;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class DispatchTask3 implements Runnable {
    /**
     * Receiver of the action; its runtime type depends on kind.
     */
    public final Object target;
    public final Object payload;
    /**
     * Selects the branch in run; any value other than 0 to 14 falls to the default callable
     * branch.
     */
    public final int kind;

    /**
     * Shortcut for kind 5: the provider becomes the target and str the status text shown later;
     * the boolean argument is not used.
     */
    public DispatchTask3(ChatSettingsProvider chatSettingsProvider, boolean z, String str) {
        this.kind = 5;
        this.target = chatSettingsProvider;
        this.payload = str;
    }

    public DispatchTask3(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // Loop index used only by kind 4's product scan.
        int i = 0;
        switch (kind) {
            // Upload finished: the returned label becomes the server file id, and converting is
            // enabled only when that id is non-empty. A true enabled flag selects the message for
            // a paper that already existed and was reused.
            case 0:
                OnlyIdeasActivity onlyIdeasActivity = (OnlyIdeasActivity) this.target;
                SearchOptions result = (SearchOptions) this.payload;
                onlyIdeasActivity.serverFileId = result.label;
                onlyIdeasActivity.convertButton.setEnabled(!onlyIdeasActivity.serverFileId.isEmpty());
                OnlyIdeasActivity.setStatus(onlyIdeasActivity.uploadStatusView, result.enabled ? "Already in EchoMind. Reusing the existing paper without duplicate storage." : "Uploaded to your paper library.", false);
                onlyIdeasActivity.uploadButton.setEnabled(true);
                onlyIdeasActivity.setProgressVisible(false);
                // Reloads the library so the new or reused paper appears in the list.
                onlyIdeasActivity.refreshLibrary(true);
                return;
            case 1:
                OnlyIdeasDiscussionActivity onlyIdeasDiscussionActivity = (OnlyIdeasDiscussionActivity) this.target;
                ResearchPaperPayload discussion = (ResearchPaperPayload) this.payload;
                // Results that arrive after the discussion screen is destroyed are dropped without
                // touching its views.
                if (!onlyIdeasDiscussionActivity.destroyed) {
                    onlyIdeasDiscussionActivity.syncing = false;
                    onlyIdeasDiscussionActivity.updateControls();
                    onlyIdeasDiscussionActivity.applyBrief(discussion, false);
                    onlyIdeasDiscussionActivity.setInputEnabled(true);
                    onlyIdeasDiscussionActivity.setStatus("Ready · synced", false);
                    // A brief that is empty or only whitespace after sync starts analysis
                    // automatically; a non-empty brief is only shown.
                    if (discussion.briefMarkdown.trim().isEmpty()) {
                        onlyIdeasDiscussionActivity.startAnalysis(false);
                    }
                }
                return;
            case 2:
                OnlyIdeasReaderActivity onlyIdeasReaderActivity = (OnlyIdeasReaderActivity) this.target;
                ConversionRecord paper = (ConversionRecord) this.payload;
                int i3 = OnlyIdeasReaderActivity.backgroundColor;
                // Shows the fetched paper first, then hides progress.
                onlyIdeasReaderActivity.showReadablePaper(paper, false);
                onlyIdeasReaderActivity.setProgressVisible(false);
                return;
            // Paper refresh failed: the status text is built from the error. An HttpErrorException
            // supplies its own message with the default as fallback; any other error uses its
            // trimmed message, and a null error or blank message keeps "Paper sync failed.".
            case 3:
                OnlyIdeasReaderActivity onlyIdeasReaderActivity2 = (OnlyIdeasReaderActivity) this.target;
                Exception refreshError = (Exception) this.payload;
                int i4 = OnlyIdeasReaderActivity.backgroundColor;
                onlyIdeasReaderActivity2.setProgressVisible(false);
                String message = "Paper sync failed.";
                if (refreshError instanceof HttpErrorException) {
                    message = ((HttpErrorException) refreshError).errorMessage("Paper sync failed.");
                } else {
                    String cleaned;
                    if (refreshError == null) {
                        cleaned = "";
                    } else {
                        cleaned = AppUtils.trimOrEmpty(refreshError.getMessage());
                    }
                    if (!cleaned.isEmpty()) {
                        message = cleaned;
                    }
                }
                // When an earlier conversion is still held, the note is appended, e.g. "Timeout"
                // becomes "Timeout Cached transcription remains visible.".
                if (onlyIdeasReaderActivity2.conversionRecord != null) {
                    message = androidx.activity.SharedHelpers.concat(message, " Cached transcription remains visible.");
                }
                onlyIdeasReaderActivity2.setStatus(message, true);
                return;
            // Store connection result: nothing happens unless the purchase manager is ready, and a
            // non-zero billingResult.a logs store_unavailable and stops.
            case 4:
                CommentOutbox outbox = (CommentOutbox) this.target;
                g0.g_2 billingResult = (g0.g_2) this.payload;
                PurchaseFlow purchaseManager = (PurchaseFlow) outbox.storage;
                if (purchaseManager.isReady()) {
                    if (billingResult.a != 0) {
                        purchaseManager.analytics.log("store_unavailable");
                        return;
                    }
                    // One product entry is built per catalog key; a null key throws before any
                    // query is sent.
                    ArrayList productList = new ArrayList();
                    for (String productId : (Set<String>) purchaseManager.catalog.keySet()) {
                        g0.e_2 productBuilder = new g0.e_2();
                        productBuilder.a = productId;
                        if (productId == null) {
                            throw new IllegalArgumentException("Product id must be provided.");
                        }
                        productList.add(new g0.o_2(productBuilder));
                    }
                    g0.c billingClient = purchaseManager.billingClient;
                    g0.n_2 paramsBuilder = new g0.n_2();
                    // An empty catalog throws here, so the query always needs at least one
                    // product.
                    if (productList.isEmpty()) {
                        throw new IllegalArgumentException("Product list cannot be empty.");
                    }
                    // every queried product is a subscription
                    HashSet productTypes = new HashSet();
                    int size = productList.size();
                    while (i < size) {
                        Object product = productList.get(i);
                        i++;
                        ((g0.o_2) product).getClass();
                        productTypes.add("subs");
                    }
                    if (productTypes.size() > 1) {
                        throw new IllegalArgumentException("All products should be of the same product type.");
                    }
                    // The converted list is stored in the builder and checked for null in the same
                    // step.
                    if ((paramsBuilder.a = com.google.android.gms.internal.play_billing.u_2.k(productList)) == null) {
                        throw new IllegalArgumentException("Product list must be set to a non empty list.");
                    }
                    g0.n_2 params = new g0.n_2();
                    params.a = paramsBuilder.a;
                    // Queries the products with a DelegatingWorker wrapping the manager as
                    // callback; restorePurchases is called right after that call returns, not from
                    // the callback.
                    billingClient.c(params, new DelegatingWorker(2, purchaseManager));
                    purchaseManager.restorePurchases();
                    return;
                }
                return;
            // Push setting change reported: the switch and banner are refreshed before the status
            // text is shown, and action 10 takes the same steps as every other action.
            case 5:
                ChatSettingsProvider provider = (ChatSettingsProvider) this.target;
                String status = (String) this.payload;
                MainActivity mainActivity = provider.activity;
                switch (provider.action) {
                    case 10:
                        mainActivity.refreshPushSwitch();
                        mainActivity.updateNotificationBanner();
                        mainActivity.showStatus(status);
                        return;
                    default:
                        mainActivity.refreshPushSwitch();
                        mainActivity.updateNotificationBanner();
                        mainActivity.showStatus(status);
                        return;
                }
            // Unregisters push on the server: with a non-blank session id it posts the device id
            // with an empty push provider and token. Success, a missing session and a blank
            // session all report the same message; only a failed post reports that cleanup will
            // retry after sign-in.
            case 6:
                Context context = (Context) this.target;
                ChatSettingsProvider telemetry = (ChatSettingsProvider) this.payload;
                AccountStore sessionStore = new AccountStore(context);
                String token = sessionStore.getSessionId();
                if (token != null) {
                    if (!token.trim().isEmpty()) {
                        try {
                            AgentApiClient.postJson("/api/native/device/register", token, new JSONObject().put("device_id", sessionStore.getOrCreateDeviceId()).put("platform", "android").put("app_version", "0.2.1").put("push_provider", "").put("push_token", ""));
                            PushNotifications.postToMain(telemetry, true, "Push notifications are disabled on this device.");
                            return;
                        } catch (Exception ignored) {
                            PushNotifications.postToMain(telemetry, true, "Notifications are disabled locally. Server cleanup will retry after sign-in.");
                            return;
                        }
                    }
                }
                PushNotifications.postToMain(telemetry, true, "Push notifications are disabled on this device.");
                return;
            // Removes every server attachment whose id matches the removed one; walking from the
            // end keeps the remaining indices valid as entries are removed. remove.id must be
            // non-null because equals is called on it.
            case 7:
                AgentActivity agentActivity = (AgentActivity) this.target;
                Attachment remove = (Attachment) this.payload;
                ArrayList<Attachment> attachments = agentActivity.serverAttachments;
                for (int index = attachments.size() - 1; index >= 0; index--) {
                    if (remove.id.equals(attachments.get(index).id)) {
                        attachments.remove(index);
                    }
                }
                return;
            // New thread created: ignored while the activity is busy. Otherwise the thread is
            // inserted at the top of the list and selected, the list is redrawn and the input
            // focused, and a PendingAction is posted to the field's message queue so it runs after
            // this task.
            case 8:
                AgentActivity agentActivity2 = (AgentActivity) this.target;
                ThreadSummary thread3 = (ThreadSummary) this.payload;
                if (!agentActivity2.busy) {
                    agentActivity2.chatOptions.add(0, thread3);
                    agentActivity2.selectThread(thread3.threadId);
                    agentActivity2.pendingScroll = true;
                    agentActivity2.setBusy(false);
                    agentActivity2.setLoading(false);
                    agentActivity2.renderItems();
                    agentActivity2.inputField.requestFocus();
                    agentActivity2.inputField.post(new PendingAction(agentActivity2, 1));
                    return;
                }
                return;
            case 9:
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) this.target;
                JobParameters jobParameters = (JobParameters) this.payload;
                int i7 = JobInfoSchedulerService.a;
                // Ends the job with false, so the job scheduler is not asked to reschedule it.
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
            case 10:
                ((RewardIntentHandler) this.target).handleIntent((Intent) this.payload);
                return;
            // Completes the result source with whatever load returns, or with the exception it
            // throws, so a failure reaches the result's listeners instead of escaping run.
            case 11:
                ImageDownload rewardTask = (ImageDownload) this.target;
                tasks.ResultSource resultSource = (tasks.ResultSource) this.payload;
                try {
                    resultSource.setResult(rewardTask.load());
                    return;
                } catch (Exception error) {
                    resultSource.setException(error);
                    return;
                }
            // One-time provider swap: holder.b must still equal y1.n_2.d, otherwise a second call
            // throws. Under the holder's lock the held handler is taken and cleared and the new
            // provider stored, so the three writes are seen together by code that locks the
            // holder.
            case 12:
                y1.n_2 holder = (y1.n_2) this.target;
                inject.Supplier newProvider = (inject.Supplier) this.payload;
                if (holder.b != y1.n_2.d) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                b2.c handler;
                synchronized (holder) {
                    handler = holder.a;
                    holder.a = null;
                    holder.b = newProvider;
                }
                // getClass throws NullPointerException here when no handler was held.
                handler.getClass();
                return;
            // Under the set's lock, while lazySet.b is null the provider itself is queued in
            // lazySet.a; once b exists the provider's value is fetched with get and added to b at
            // once.
            case 13:
                y1.m_2 lazySet = (y1.m_2) this.target;
                inject.Supplier addedProvider = (inject.Supplier) this.payload;
                synchronized (lazySet) {
                    if (lazySet.b == null) {
                        lazySet.a.add(addedProvider);
                    } else {
                        lazySet.b.add(addedProvider.get());
                    }
                }
                return;
            // Applies the factory's priority and, when present, its StrictMode policy to the
            // thread executing this task, then runs the wrapped runnable with those settings.
            case 14:
                z1.a_2 threadFactory = (z1.a_2) this.target;
                Runnable runnable = (Runnable) this.payload;
                android.os.Process.setThreadPriority(threadFactory.c);
                StrictMode.ThreadPolicy threadPolicy = threadFactory.d;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            // Runs the callable and completes the future held in completer.d: a null result is
            // replaced by h.g_2.i before being passed to h.g_2.h_3.c with the future and null, and
            // h.g_2.d runs only when that call returns true. An exception from the callable goes
            // to completer.i instead.
            default:
                Callable callable = (Callable) this.target;
                a1.g0_2 completer = (a1.g0_2) this.payload;
                try {
                    Object call = callable.call();
                    z1.h_2 future = (z1.h_2) completer.d;
                    Object value = call == null ? h.g_2.i : call;
                    if (h.g_2.h_3.c(future, null, value)) {
                        h.g_2.d(future);
                        return;
                    }
                    return;
                } catch (Exception exc) {
                    completer.i(exc);
                    return;
                }
        }
    }
}
