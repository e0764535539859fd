/*
 * Runs one of many small callbacks for the app's activities, dialogs, billing, push registration
 * and event transport, chosen by an integer code. Each task keeps three untyped arguments, and
 * run() casts them to the types its branch expects. Some branches do blocking work, such as
 * repository, HTTP or upload calls, and then post the result to the main thread. Two of these post
 * a new task of this class: code 7 posts code 9 and code 18 posts code 19. Other branches only
 * update views and state that already exist. Any code not handled by the switch, including
 * negative values or values above 22, runs an intent through an IntentHandlerService.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsSpinner;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;
import art.lazying.echomind.OnlyIdeasReaderActivity;
import art.lazying.echomind.agent.AgentActivity;

import app.agent.http.AgentApiClient;
import app.agent.ui.AgentErrorTask;
import app.agent.ui.Attachment;
import app.agent.ui.AttachmentEntry;
import app.agent.ui.ChatMessage;
import app.agent.ui.ListResult;
import g0.g_2;
import g0.j_2;
import g0.i_2;
import g0.k_2;
import app.executor.TaskExecutor;
import app.search.OperationResult;
import app.billing.AnalyticsLogger;
import app.api.ApiResponse;
import app.reward.IntentHandlerService;
import app.reward.ModelAnswer;
import s2.c;
import tasks.ResultSource;
import transport.TransportContext;
import app.transport.TransportEvent;
import app.transport.backend.TransportBackend;
import app.transport.callback.ScheduleCallback;
import app.transport.guard.EventStoreGuard;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that performs one of several UI or background callbacks, selected by {@link #type}.
 */
public final class CommentUpdateTask implements Runnable {
    /**
     * Picks the branch in run(): codes 0 to 22 each have their own case, and every other value
     * falls to the intent-handling default.
     */
    public final int type;
    /**
     * The three arguments have no fixed meaning. Each branch casts them in its own order, so a
     * task built with the wrong objects for its code throws ClassCastException when it runs.
     */
    public final Object arg0;
    public final Object arg1;
    public final Object arg2;

    /**
     * Builds a code 6 task. Only the status view, the error and the list are kept, because case 6
     * needs no activity.
     */
    public CommentUpdateTask(OnlyIdeasActivity activity, TextView statusView, Exception error, PagedList pagedList) {
        this.type = 6;
        this.arg0 = statusView;
        this.arg1 = error;
        this.arg2 = pagedList;
    }

    /**
     * General constructor. The caller must pass the arguments in the order that the chosen code's
     * case casts them, for example (activity, result, dialog, 9) for case 9.
     */
    public CommentUpdateTask(Object arg0, Object arg1, Object arg2, int type) {
        this.type = type;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * Builds a code 22 task. It keeps the scheduler, the destination and the event in that order,
     * and the callback is not stored.
     */
    public CommentUpdateTask(TaskExecutor scheduler, TransportContext destination, ScheduleCallback callback, TransportEvent event) {
        this.type = 22;
        this.arg0 = scheduler;
        this.arg1 = destination;
        this.arg2 = event;
    }

    @Override
    public final void run() {
        // The fields are copied into locals once, and every branch reads only these three names.
        int kind = this.type;
        Object third = this.arg2;
        Object second = this.arg1;
        Object first = this.arg0;
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) first;
                Post post = (Post) second;
                LabelText labelText = (LabelText) third;
                // The post is looked up by id in the activity's map. The map entry is replaced
                // with a copy that has the new visibility, and the timeline is redrawn only when
                // the post is already cached.
                Post storedPost = (Post) activity.postsById.get(post.postId);
                if (storedPost != null) {
                    activity.postsById.put(post.postId, storedPost.withVisibility(labelText.text));
                    activity.renderTimeline(true);
                }
                TextView textView = activity.titleText;
                if (textView != null) {
                    // For example, post 42 with label "public" shows "Post #42 is now public.".
                    // The toast below appears even when the post was not in the map.
                    textView.setText("Post #" + post.postId + " is now " + labelText.text + ".");
                }
                Toast.makeText(activity, "Visibility updated.", Toast.LENGTH_SHORT).show();
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) first;
                LinearLayout container = (LinearLayout) second;
                androidx.datastore.preferences.protobuf.k_2 usage = (androidx.datastore.preferences.protobuf.k_2) third;
                // The container is cleared first so that repeated runs replace the usage list
                // instead of adding to it.
                container.removeAllViews();
                StringBuilder summary = new StringBuilder("Used ");
                ArrayList redemptions = (ArrayList) usage.d;
                int remaining = usage.c;
                summary.append(usage.a);
                summary.append(" / ");
                int limit = usage.b;
                // A limit of 0 means no cap. With a = 3 and b = 0 the text reads "Used 3 /
                // unlimited". With b = 10 it reads "Used 3 / 10".
                summary.append(limit == 0 ? "unlimited" : Integer.valueOf(limit));
                // A negative remaining count adds nothing. A count of zero or more adds the suffix
                // that the helper builds from the count and the two text pieces.
                summary.append(remaining >= 0 ? androidx.activity.SharedHelpers.wrapNumber(remaining, " \u00b7 ", " remaining") : "");
                String summaryText = summary.toString();
                int textColor = activity.textColor;
                container.addView(activity.createStyledTextView(summaryText, 13, textColor, true));
                // When there are no redemptions, only the summary and a muted placeholder line are
                // shown, and the method returns early.
                if (redemptions.isEmpty()) {
                    container.addView(activity.createStyledTextView("No one has used this invite yet.", 13, activity.mutedColor, false));
                    return;
                }
                int size = redemptions.size();
                int index = 0;
                while (index < size) {
                    Object item = redemptions.get(index);
                    index++;
                    SanitizedTriple redemption = (SanitizedTriple) item;
                    StringBuilder line = new StringBuilder("@");
                    String name = redemption.name;
                    String usedAt = redemption.hint;
                    String detail = redemption.subtitle;
                    // Name, hint and subtitle must not be null, because isEmpty() is called on
                    // each one. An empty name shows as "@unknown", and an empty detail or used-at
                    // adds no line.
                    line.append(name.isEmpty() ? "unknown" : redemption.name);
                    line.append(detail.isEmpty() ? "" : "\n".concat(detail));
                    line.append(usedAt.isEmpty() ? "" : "\nUsed at: ".concat(usedAt));
                    TextView entryView = activity.createStyledTextView(line.toString(), 13, activity.textColor, false);
                    // Vertical padding of 9 dp separates each entry. The dp helper converts this
                    // to pixels.
                    entryView.setPadding(0, activity.dp(9), 0, activity.dp(9));
                    container.addView(entryView);
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) first;
                AlertDialog dialog = (AlertDialog) second;
                AgentSettings namingConfig = (AgentSettings) third;
                // The dialog is dismissed only if it is still showing, so a dialog the user
                // already closed is left alone.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The autoSessionNaming flag of the settings object picks between the "already
                // submitted" and the "submitted" message. localize is given English, Chinese and
                // Japanese forms of each.
                Toast.makeText(activity, namingConfig.autoSessionNaming ? activity.localize("This report was already submitted.", "你已举报过此内容。", "この内容はすでに報告済みです。") : activity.localize("Report submitted.", "举报已提交。", "報告を送信しました。"), Toast.LENGTH_SHORT).show();
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) first;
                ApiResponse response = (ApiResponse) second;
                AlertDialog dialog = (AlertDialog) third;
                PostPage postPage = (PostPage) response.payload;
                int id = response.id;
                // A response with a page payload updates the entry in place. A null payload sends
                // the same id to handleMessageTap instead.
                if (postPage != null) {
                    activity.updateEntry(id, postPage, true);
                } else {
                    activity.handleMessageTap(id);
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(activity, "Comment updated.", Toast.LENGTH_SHORT).show();
                return;
            }
            case 4: {
                OnlyIdeasActivity activity = (OnlyIdeasActivity) first;
                PagedList pagedList = (PagedList) second;
                Exception error = (Exception) third;
                // The note is appended only when the list still holds items, so the user knows
                // earlier data stays on screen. The true flag marks the status as an error.
                String cacheNote = !pagedList.items.isEmpty() ? " Cached papers remain available." : "";
                OnlyIdeasActivity.setStatus(activity.statusView, OnlyIdeasActivity.errorMessage(error, "Library sync failed.") + cacheNote, true);
                activity.setProgressVisible(false);
                return;
            }
            case 5: {
                OnlyIdeasActivity activity = (OnlyIdeasActivity) first;
                HttpErrorException httpError = (HttpErrorException) second;
                Button button = (Button) third;
                OnlyIdeasActivity.setStatus(activity.searchStatusView, OnlyIdeasActivity.errorMessage(httpError, "Paper search failed."), true);
                // The search button is enabled again so that another search can start after the
                // failure.
                button.setEnabled(true);
                activity.setProgressVisible(false);
                return;
            }
            case 6: {
                TextView statusView = (TextView) first;
                Exception error = (Exception) second;
                PagedList pagedList = (PagedList) third;
                // Only the text of the given view changes here. Progress visibility and other
                // views are left untouched.
                statusView.setText(OnlyIdeasActivity.errorMessage(error, "History sync failed.") + (!pagedList.items.isEmpty() ? " Cached entries remain visible." : ""));
                return;
            }
            case 7: {
                OnlyIdeasActivity activity = (OnlyIdeasActivity) first;
                SanitizedFields fields = (SanitizedFields) second;
                AlertDialog dialog = (AlertDialog) third;
                try {
                    // The repository call blocks on the current thread. Its result is posted to
                    // the UI thread as a code 9 task with the same dialog. Any exception goes to
                    // ErrorReporter with code 2 instead.
                    OperationResult result = activity.repository.fetchSearchHistoryEntry(fields.title);
                    activity.runOnUiThread(new CommentUpdateTask(activity, result, dialog, 9));
                    return;
                } catch (Exception error) {
                    activity.runOnUiThread(new ErrorReporter(activity, error, 2));
                    return;
                }
            }
            case 8: {
                OnlyIdeasActivity activity = (OnlyIdeasActivity) first;
                AlertDialog dialog = (AlertDialog) second;
                Exception error = (Exception) third;
                // Button -1 is AlertDialog.BUTTON_POSITIVE. It is enabled again so that saving can
                // be tried again after the failure.
                dialog.getButton(-1).setEnabled(true);
                Toast.makeText(activity, OnlyIdeasActivity.errorMessage(error, "Settings could not be saved."), Toast.LENGTH_LONG).show();
                return;
            }
            case 9: {
                OnlyIdeasActivity activity = (OnlyIdeasActivity) first;
                OperationResult result = (OperationResult) second;
                AlertDialog dialog = (AlertDialog) third;
                activity.queryInput.setText((String) result.query);
                activity.showSearchResults(result);
                // For example, model "m" with five papers gives "History · m · 5 papers". The
                // false flag marks this as a normal status, not an error.
                OnlyIdeasActivity.setStatus(activity.searchStatusView, "History · " + ((String) result.model) + " · " + ((List) result.papers).size() + " papers", false);
                dialog.dismiss();
                activity.setProgressVisible(false);
                return;
            }
            case 10: {
                OnlyIdeasDiscussionActivity activity = (OnlyIdeasDiscussionActivity) first;
                ArrayList messages = (ArrayList) second;
                ModelAnswer state = (ModelAnswer) third;
                ChatMessage2 intro = (ChatMessage2) state.userMessage;
                // Nothing changes once the activity is destroyed.
                if (!activity.destroyed) {
                    // A new list is built so that the list passed in stays unchanged. The intro is
                    // added only if it is non-null and has text. The assistant message is always
                    // added last.
                    ArrayList updatedMessages = new ArrayList(messages);
                    if (intro != null && !intro.content.isEmpty()) {
                        updatedMessages.add(intro);
                    }
                    updatedMessages.add((ChatMessage2) state.assistantMessage);
                    ResearchPaperPayload brief = activity.brief;
                    // Paper and conversion ids, title, brief and assets carry over from the old brief.
                    // Thread id, language and the message list come from the new state.
                    activity.brief = new ResearchPaperPayload(brief.paperId, brief.conversionId, brief.title, (String) state.threadId, (String) state.language, brief.briefMarkdown, brief.assetsBaseUrl, updatedMessages);
                    // The language code is stored before the scan below, because the scan reads
                    // this field.
                    activity.languageCode = (String) state.language;
                    activity.briefLoaded = true;
                    AbsSpinner languageSpinner = activity.languageSpinner;
                    String languageCode = activity.languageCode;
                    int position = 0;
                    // A linear search for the code in OnlyIdeasActivity.languageCodes. An unknown
                    // code selects position 0. The false argument skips the selection animation.
                    while (true) {
                        if (position >= OnlyIdeasActivity.languageCodes.length) {
                            position = 0;
                            break;
                        } else if (OnlyIdeasActivity.languageCodes[position].equals(languageCode)) {
                            break;
                        } else {
                            position++;
                        }
                    }
                    languageSpinner.setSelection(position, false);
                    activity.mainHandler.post(new androidx.activity.c(10, activity));
                    // The brief is cached after it has been rebuilt above, so the cache holds the
                    // new thread id, language and messages.
                    activity.discussionStore.cacheDiscussion(activity.brief);
                    // The lock is cleared before input is enabled and controls are refreshed, so
                    // those calls see the unlocked state.
                    activity.locked = false;
                    activity.setInputEnabled(true);
                    activity.updateControls();
                    activity.setStatus("Ready.", false);
                    activity.renderChat();
                    activity.inputField.requestFocus();
                    return;
                }
                return;
            }
            case 11: {
                DiscussionBridge bridge = (DiscussionBridge) first;
                String eventType = (String) second;
                JSONObject data = (JSONObject) third;
                OnlyIdeasDiscussionActivity activity = bridge.activity;
                // A missing payload becomes an empty object, so the optInt and optString reads
                // below fall back to their defaults instead of failing on null.
                if (data == null) {
                    data = new JSONObject();
                }
                // The "ready" event marks the chat view as usable and draws the current
                // conversation into it.
                if ("ready".equals(eventType)) {
                    activity.chatReady = true;
                    activity.renderChat();
                    return;
                }
                if ("rendered".equals(eventType)) {
                    int messageCount = data.optInt("messages", 0);
                    int tableCount = data.optInt("tables", 0);
                    int equationCount = data.optInt("equations", 0);
                    // The summary replaces the status only when the screen is neither locked nor
                    // syncing, so it does not overwrite a busy message. The log line below is
                    // written either way.
                    if (!activity.locked && !activity.syncing) {
                        StringBuilder status = new StringBuilder("Ready · ");
                        status.append(messageCount);
                        status.append(" message");
                        // Singular only for exactly one. For example, 1 message, 0 tables and 2
                        // equations give "Ready · 1 message · 0 tables · 2 equations".
                        status.append(messageCount == 1 ? "" : "s");
                        status.append(" · ");
                        status.append(tableCount);
                        status.append(" table");
                        status.append(tableCount == 1 ? "" : "s");
                        status.append(" · ");
                        status.append(equationCount);
                        status.append(" equation");
                        status.append(equationCount == 1 ? "" : "s");
                        activity.setStatus(status.toString(), false);
                    }
                    Log.i("OnlyIdeasDiscussion", "rendered messages=" + messageCount + " tables=" + tableCount + " equations=" + equationCount);
                    return;
                }
                if ("openUrl".equals(eventType)) {
                    // The link is passed on as given. A payload without a url passes an empty
                    // string.
                    activity.openLink(data.optString("url", ""));
                    return;
                } else if ("error".equals(eventType)) {
                    activity.setStatus("Rich response rendering failed.", true);
                    Log.w("OnlyIdeasDiscussion", "Renderer error: " + data.optString("message", "unknown"));
                    return;
                } else {
                    // Any other event name is ignored.
                    return;
                }
            }
            case 12: {
                ReaderBridge bridge = (ReaderBridge) first;
                String eventType = (String) second;
                JSONObject data = (JSONObject) third;
                OnlyIdeasReaderActivity activity = bridge.activity;
                // As in case 11, a null payload becomes an empty object so that the opt reads use
                // their defaults.
                if (data == null) {
                    data = new JSONObject();
                }
                // The "ready" event marks the reader view as usable and draws the document into
                // it.
                if ("ready".equals(eventType)) {
                    activity.readerReady = true;
                    activity.renderReader();
                    return;
                }
                if ("rendered".equals(eventType)) {
                    int imageCount = data.optInt("images", 0);
                    int tableCount = data.optInt("tables", 0);
                    int equationCount = data.optInt("equations", 0);
                    // For example, 2 images, 1 table and 0 equations give "Ready · 2 figures · 1
                    // table · 0 equations".
                    StringBuilder summary = new StringBuilder("Ready · ");
                    summary.append(imageCount);
                    summary.append(" figure");
                    summary.append(imageCount == 1 ? "" : "s");
                    summary.append(" · ");
                    summary.append(tableCount);
                    summary.append(" table");
                    summary.append(tableCount == 1 ? "" : "s");
                    summary.append(" · ");
                    summary.append(equationCount);
                    summary.append(" equation");
                    summary.append(equationCount != 1 ? "s" : "");
                    String status = summary.toString();
                    // A conversion warning takes precedence over the render summary.
                    ConversionRecord conversionRecord = activity.conversionRecord;
                    if (conversionRecord != null && !conversionRecord.warning.isEmpty()) {
                        status = activity.conversionRecord.warning;
                    }
                    ConversionRecord currentRecord = activity.conversionRecord;
                    // The error flag is true exactly when a non-empty warning replaced the
                    // summary. The log below always records the summary, even when the warning is
                    // shown instead.
                    activity.setStatus(status, currentRecord != null && !currentRecord.warning.isEmpty());
                    Log.i("OnlyIdeasReader", "rendered " + summary.toString());
                    return;
                }
                if ("openUrl".equals(eventType)) {
                    activity.openLink(data.optString("url", ""));
                    return;
                } else if ("error".equals(eventType)) {
                    // The render failure is shown as an error, while the note tells the user that
                    // the plain transcription can still be read.
                    activity.setStatus("Rich rendering failed; raw transcription remains available.", true);
                    Log.w("OnlyIdeasReader", "Renderer error: " + data.optString("message", "unknown"));
                    return;
                } else {
                    // Event names other than the four above are ignored.
                    return;
                }
            }
            case 13: {
                PurchaseFlow purchaseManager = (PurchaseFlow) first;
                g_2 billingResult = (g_2) second;
                c queryResult = (c) third;
                AnalyticsLogger analyticsLogger = purchaseManager.analytics;
                HashMap productDetailsById = purchaseManager.productDetails;
                // Nothing happens unless the purchase flow reports that it is ready.
                if (purchaseManager.isReady()) {
                    // The cache is cleared before refilling, so products missing from this query
                    // do not remain from an earlier one. A non-zero field a on the billing result
                    // only logs the event and leaves the cache empty.
                    productDetailsById.clear();
                    if (billingResult.a != 0) {
                        analyticsLogger.log("store_unavailable");
                    } else {
                        Iterator productIterator = ((List) queryResult.products).iterator();
                        while (productIterator.hasNext()) {
                            k_2 productDetails = (k_2) productIterator.next();
                            // Only products whose id is in the catalog are kept, so unknown store
                            // products never reach the dialog.
                            if (purchaseManager.catalog.containsKey(productDetails.productId)) {
                                productDetailsById.put(productDetails.productId, productDetails);
                            }
                        }
                        // An unmodifiable snapshot of the cached details. It feeds both the plan
                        // rows and the empty-store check further down.
                        List products = Collections.unmodifiableList(new ArrayList(productDetailsById.values()));
                        boolean purchasesEnabled = analyticsLogger.purchasesEnabled;
                        HashMap tiers = (HashMap) analyticsLogger.tiers;
                        AgentPlansDialog plansDialog = (AgentPlansDialog) analyticsLogger.dialog;
                        // The plan views are rebuilt only while the plans dialog is active. Old
                        // rows and button references are removed first.
                        if (plansDialog.isActive()) {
                            plansDialog.subscriptionList.removeAllViews();
                            plansDialog.planButtons.clear();
                            ArrayList sortedProducts = new ArrayList(products);
                            // The products are sorted with a comparator built from the rank and
                            // tier maps, so the rows appear in that order rather than in the map's
                            // iteration order.
                            Collections.sort(sortedProducts, new RankComparator((HashMap) analyticsLogger.ranks, tiers));
                            Iterator sortedIterator = sortedProducts.iterator();
                            while (sortedIterator.hasNext()) {
                                k_2 product = (k_2) sortedIterator.next();
                                // The product id maps to a tier and the tier maps to a plan JSON
                                // object. A product with no plan or with a null h list gets no
                                // row.
                                JSONObject plan = (JSONObject) ((HashMap) analyticsLogger.plans).get(tiers.get(product.productId));
                                if (plan != null && product.h != null) {
                                    // The base plan must have exactly one offer without an offer id.
                                    j_2 selectedOffer = null;
                                    Iterator offerIterator = product.h.iterator();
                                    while (true) {
                                        if (offerIterator.hasNext()) {
                                            j_2 offer = (j_2) offerIterator.next();
                                            // An offer matches when its a equals the base plan id
                                            // configured for this product and its b is null. The
                                            // product must have a basePlans entry, because
                                            // equals() is called on that value.
                                            if (((String) ((HashMap) analyticsLogger.basePlans).get(product.productId)).equals(offer.a) && offer.b == null) {
                                                // A second matching offer clears the choice and
                                                // stops the scan, so the product is skipped unless
                                                // exactly one offer matches.
                                                if (selectedOffer != null) {
                                                    selectedOffer = null;
                                                    break;
                                                }
                                                selectedOffer = offer;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    if (selectedOffer != null) {
                                        ArrayList phases = (ArrayList) selectedOffer.d.d;
                                        // A row is added only for a single phase whose d is the
                                        // ISO 8601 period "P1M", meaning one month, and whose e is
                                        // 1. The label then reads, for example, "Pro · " followed
                                        // by the phase's a and " / month".
                                        if (phases.size() == 1 && "P1M".equals(((i_2) phases.get(0)).d) && ((i_2) phases.get(0)).e == 1) {
                                            StringBuilder priceLabel = new StringBuilder();
                                            priceLabel.append(plan.optString("name"));
                                            priceLabel.append(" · ");
                                            priceLabel.append(((i_2) phases.get(0)).a);
                                            priceLabel.append(" / month");
                                            TextView priceView = plansDialog.createTextView(priceLabel.toString());
                                            priceView.setTextSize(18.0f);
                                            plansDialog.subscriptionList.addView(priceView);
                                            JSONArray features = plan.optJSONArray("features");
                                            if (features != null) {
                                                // Each feature string of the plan is added as its
                                                // own text line below the price.
                                                for (int featureIndex = 0; featureIndex < features.length(); featureIndex++) {
                                                    plansDialog.subscriptionList.addView(plansDialog.createTextView(features.optString(featureIndex)));
                                                }
                                            }
                                            ViewGroup planList = plansDialog.subscriptionList;
                                            StringBuilder buttonLabel = new StringBuilder();
                                            // With no current tier the label is "Subscribe to
                                            // <name>". If the product's tier equals the current
                                            // one it is "Current plan". Otherwise it is "Upgrade
                                            // to <name>".
                                            buttonLabel.append(plansDialog.currentTier.isEmpty() ? "Subscribe to " + plan.optString("name") : ((String) tiers.get(product.productId)).equals(plansDialog.currentTier) ? "Current plan" : "Upgrade to " + plan.optString("name"));
                                            Button planButton = plansDialog.createButton(buttonLabel.toString());
                                            // The product id is stored as the tag, and the button
                                            // is kept in planButtons, so the button can be found
                                            // again later.
                                            planButton.setTag(product.productId);
                                            // Both purchases must be enabled and the billing
                                            // object must allow replacing the current subscription
                                            // with this product.
                                            planButton.setEnabled(purchasesEnabled && plansDialog.billing.canReplaceSubscription(product.productId));
                                            planButton.setOnClickListener(new ClickRouter(analyticsLogger, 11, product));
                                            planList.addView(planButton);
                                            plansDialog.planButtons.add(planButton);
                                        }
                                    }
                                }
                            }
                            // Disabled purchases take priority over an empty product list.
                            // Otherwise the normal monthly-plan prompt is shown.
                            if (!purchasesEnabled) {
                                plansDialog.statusText.setText("Purchases are not available yet. Manage an existing plan with its original provider.");
                            } else if (products.isEmpty()) {
                                plansDialog.statusText.setText("No store products are available. Please try again later.");
                            } else {
                                plansDialog.statusText.setText("Choose a monthly plan. Google Play confirms the price before payment.");
                            }
                            // This is written last, so a pending tier's message replaces whichever
                            // status text was set just above.
                            if (!plansDialog.pendingTier.isEmpty()) {
                                plansDialog.statusText.setText(AgentPlansDialog.messageFor(plansDialog, plansDialog.pendingTier));
                            }
                        }
                    }
                }
                return;
            }
            case 14: {
                Context context = (Context) first;
                ChatSettingsProvider provider = (ChatSettingsProvider) second;
                String pushToken = (String) third;
                AccountStore appStore = new AccountStore(context);
                String sessionId = appStore.getSessionId();
                // Registration needs a stored session id with visible characters. A missing or
                // blank id skips the request and asks the user to sign in.
                if (sessionId != null && !sessionId.trim().isEmpty()) {
                    try {
                        // The request carries the device id, the platform, the app version, the
                        // push provider and the push token. The token is trimmed, and a null token
                        // is sent as an empty string.
                        JSONObject response = AgentApiClient.postJson(
                                "/api/native/device/register",
                                sessionId,
                                new JSONObject()
                                        .put("device_id", appStore.getOrCreateDeviceId())
                                        .put("platform", "android")
                                        .put("app_version", "0.2.1")
                                        .put("push_provider", "fcm")
                                        .put("push_token", pushToken != null ? pushToken.trim() : "")
                        );
                        if (response.optBoolean("success", false)) {
                            PushNotifications.postToMain(provider, true, "Push notifications are active on this Android device.");
                            return;
                        }
                        // A reply without success true is turned into an exception carrying the
                        // server's error text. The catch below handles it, so server refusals and
                        // network failures share one failure path.
                        throw new IllegalStateException(response.optString("error", "Device registration failed"));
                    } catch (Exception error) {
                        Log.w("EchoMindPush", "Could not register push token", error);
                        StringBuilder failureMessage = new StringBuilder("Device permission is enabled, but server registration failed: ");
                        String message = error.getMessage();
                        // For example, an error message "  timeout " ends the text with "failed:
                        // timeout". A null or blank message ends it with "unknown error".
                        PushNotifications.postToMain(provider, false, failureMessage.append(message != null && !message.trim().isEmpty() ? message.trim() : "unknown error").toString());
                        return;
                    }
                }
                PushNotifications.postToMain(provider, false, "Sign in before enabling remote notifications.");
                return;
            }
            case 15: {
                EchoMindRepository2 repository = (EchoMindRepository2) first;
                JSONObject response = (JSONObject) second;
                SignInState signInState = (SignInState) third;
                // optJSONObject returns null when the reply has no "settings" object, and that
                // null is passed to saveUserSettings.
                repository.saveUserSettings(response.optJSONObject("settings"));
                ((AccountStore) repository.owner).setLastBootstrapSummary(signInState.label);
                return;
            }
            case 16: {
                AgentActivity activity = (AgentActivity) first;
                File file = (File) second;
                Exception error = (Exception) third;
                // The temporary file is deleted before the destroyed check, so it is removed even
                // when the screen is gone.
                activity.deleteTempFile(file);
                if (!activity.destroyed) {
                    activity.setBusy(false);
                    // describeError gets the error and string label 79 as its fallback text.
                    activity.showMessage(activity.describeError(error, activity.strings.getLabel(79)));
                    activity.updateControls();
                    return;
                }
                return;
            }
            case 17: {
                AgentActivity activity = (AgentActivity) first;
                Attachment attachment = (Attachment) second;
                Runnable runnable = (Runnable) third;
                Exception failure = null;
                try {
                    // This network call runs on the current thread. The result is posted to
                    // mainHandler afterwards.
                    activity.apiClient.deleteAttachment(attachment.id);
                } catch (HttpErrorException httpError) {
                    // An attachment that is already gone counts as removed.
                    if (httpError.code != 404) {
                        // Any other HTTP status is kept as the failure.
                        failure = httpError;
                    }
                } catch (Exception error) {
                    failure = error;
                }
                // The outcome goes to the main thread as a DispatchTask with code 8. The failure
                // is null on success or on a 404, and the attachment and follow-up runnable are
                // passed along.
                activity.mainHandler.post(new DispatchTask(activity, failure, attachment, runnable, 8));
                return;
            }
            case 18: {
                AgentActivity activity = (AgentActivity) first;
                ChatMessage chatMessage = (ChatMessage) second;
                String text = (String) third;
                Handler handler = activity.mainHandler;
                try {
                    // Attachments are uploaded before the message is sent. A failure in either
                    // step skips the send and goes to AgentErrorTask with code 1.
                    activity.uploadAttachments(chatMessage.attachments);
                    // The message is sent with an empty second argument and the session's premium
                    // flag. The result is posted to the main thread as a code 19 task with the
                    // same text.
                    ListResult result = activity.sendMessage(text, "", activity.sessionState.premium);
                    handler.post(new CommentUpdateTask(activity, text, result, 19));
                    return;
                } catch (Exception error) {
                    handler.post(new AgentErrorTask(activity, error, 1));
                    return;
                }
            }
            case 19: {
                AgentActivity activity = (AgentActivity) first;
                String text = (String) second;
                ListResult result = (ListResult) third;
                // Nothing changes once the activity is destroyed.
                if (!activity.destroyed) {
                    activity.hideProgress();
                    activity.setSending(false);
                    // The reply is appended before the history source and thread are set and the
                    // messages are drawn, so the redraw includes it.
                    activity.appendResponse(text, result);
                    activity.historySource = result.source;
                    activity.selectThread(activity.conversationId);
                    activity.renderMessages(activity.chatMessages, true);
                    activity.updateControls();
                    activity.setRefreshing(false);
                    return;
                }
                return;
            }
            case 20: {
                AgentActivity activity = (AgentActivity) first;
                String userMessage = (String) second;
                ArrayList attachments = (ArrayList) third;
                if (!activity.destroyed) {
                    // The input is cleared and the keyboard hidden before the new bubbles are
                    // added.
                    activity.inputField.setText("");
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                    if (inputMethodManager != null && activity.inputField != null) {
                        inputMethodManager.hideSoftInputFromWindow(activity.inputField.getWindowToken(), 0);
                    }
                    // Suggestion views are removed only when some are shown. The flag is then
                    // cleared so this is not done twice.
                    if (activity.hasSuggestions) {
                        activity.suggestionList.removeAllViews();
                        activity.hasSuggestions = false;
                    }
                    List emptyList = Collections.EMPTY_LIST;
                    // The user's message and its attachments are added first. Then an assistant
                    // placeholder using string label 90 is added, and the text that arrives later
                    // takes its place.
                    activity.addMessage(new ChatMessage("user", userMessage, attachments), true, false);
                    String placeholder = activity.strings.getLabel(90);
                    activity.hasSuggestions = false;
                    activity.addMessage(new ChatMessage("assistant", placeholder, emptyList), true, false);
                    // Scrolling is posted to the scroll view's queue, so it runs after the new
                    // messages have been laid out.
                    activity.scrollView.post(new androidx.activity.c(14, activity.scrollView));
                    activity.scrollView.post(new androidx.activity.c(14, activity.scrollView));
                    // The status line is cleared, with the error flag off.
                    activity.showStatus("", false);
                    return;
                }
                return;
            }
            case 21: {
                AgentActivity activity = (AgentActivity) first;
                ArrayList attachments = (ArrayList) second;
                HashMap entriesById = (HashMap) third;
                ArrayList uploadedAttachments = activity.attachmentCards;
                ArrayList pendingAttachments = activity.serverAttachments;
                // Nothing changes once the activity is destroyed.
                if (!activity.destroyed) {
                    activity.setBusy(false);
                    // Both attachment lists are cleared before they are refilled from the given
                    // list, so no entries from an earlier run remain.
                    activity.clearAttachments();
                    pendingAttachments.clear();
                    uploadedAttachments.clear();
                    Iterator attachmentIterator = attachments.iterator();
                    while (attachmentIterator.hasNext()) {
                        Attachment attachment = (Attachment) attachmentIterator.next();
                        // An attachment whose id has an entry in the map adds that entry to
                        // attachmentCards. An attachment without one is kept as-is in
                        // serverAttachments.
                        AttachmentEntry entry = (AttachmentEntry) entriesById.get(attachment.id);
                        if (entry == null) {
                            pendingAttachments.add(attachment);
                        } else {
                            uploadedAttachments.add(entry);
                        }
                    }
                    // An empty attachment list finishes the activity. Otherwise string label 58 is
                    // shown as the status, the cards are drawn and a poll is scheduled with a
                    // delay of 0.
                    if (attachments.isEmpty()) {
                        activity.finish();
                        return;
                    } else {
                        activity.showStatus(activity.strings.getLabel(58), true);
                        activity.renderAttachments();
                        activity.updateControls();
                        activity.schedulePoll(0L);
                        return;
                    }
                }
                return;
            }
            case 22: {
                TaskExecutor eventScheduler = (TaskExecutor) first;
                TransportContext destination = (TransportContext) second;
                String backendName = destination.backendName;
                TransportEvent event = (TransportEvent) third;
                Logger logger = TaskExecutor.logger;
                try {
                    // The backend is looked up by the destination's backend name. Only a
                    // registered backend gets to decorate the event.
                    TransportBackend backend = eventScheduler.store.get(backendName);
                    if (backend != null) {
                        TransportEvent decoratedEvent = ((TransportBackend) backend).decorate(event);
                        ((EventStoreGuard) eventScheduler.scheduler).runLocked(new TaskWrapper(eventScheduler, destination, decoratedEvent, 6));
                    } else {
                        // An unregistered backend name only logs a warning, and the event is not
                        // scheduled.
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                    }
                    return;
                } catch (Exception error) {
                    logger.warning("Error scheduling event " + error.getMessage());
                    return;
                }
            }
            // Any code without its own case lands here.
            default: {
                IntentHandlerService service = (IntentHandlerService) first;
                Intent intent = (Intent) second;
                ResultSource completion = (ResultSource) third;
                try {
                    // The intent is handled on the current thread.
                    service.handleIntent(intent);
                } finally {
                    // The completion gets a null result even when handleIntent throws, so anyone
                    // waiting on it is released. The exception still propagates after the finally
                    // block.
                    completion.setResult(null);
                }
                return;
            }
        }
    }
}
