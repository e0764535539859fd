/*
 * A single View.OnClickListener serves many buttons across the game, main, agent, chat and billing
 * screens. The constructor stores a kind code, a target and an argument, and onClick switches on
 * kind, casts target and argument to the types that branch expects, and calls into them. Kinds 0
 * to 16 each have their own branch, and every other value falls to the requests-panel branch. The
 * longest path, kind 11, walks a billing manager through readiness checks, builds purchase
 * parameters from its product and offer data, and launches the store.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Toast;

import app.agent.ui.AgentMessage;
import app.agent.ui.Attachment;
import app.agent.ui.ListUpdateTask;
import app.agent.ui.RequestsPanel;
import app.agent.ui.TrimmedPair;
import g0.j_2;
import g0.k_2;
import g0.m_2;
import app.billing.PurchaseParamsBuilder;
import app.billing.SubscriptionUpdate;
import app.billing.AnalyticsLogger;
import app.reward.RewardPresentationState;
import app.speech.DictationSession;
import art.lazying.echomind.GameActivity;
import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Instances never change after construction. Each kind expects particular runtime types for target
 * and argument, and nothing checks them, so a mismatch only shows up as a ClassCastException when
 * the view is clicked.
 */
public final class ClickRouter implements View.OnClickListener {
    /**
     * Selects the onClick branch. Values outside 0 to 16 run the default branch, which expects a
     * RequestsPanel target and a Runnable argument.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * The parameter order is target, kind, argument, which differs from the field order. Nothing
     * is validated here.
     */
    public ClickRouter(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // Kind 0: target is a ChatController, and the argument is the ShareLinks handed to
            // showExplanation.
            case 0:
                ((ChatController) target).showExplanation((ShareLinks) argument);
                break;
            case 1: {
                GameActivity activity = (GameActivity) target;
                TokenInfo result = (TokenInfo) argument;

                // Kind 1 maps a saved TokenInfo back onto the two language spinners. partnerGloss
                // selects the question language and meaning selects the answer language, each
                // found by linear search through MainActivity.languageCodes. A null spinner or
                // value skips that half, and a code absent from the array leaves the spinner where
                // it was. A match at index 2 calls setSelection(2).
                if (activity.questionLanguageSpinner != null && result.partnerGloss != null) {
                    for (int i = 0; i < MainActivity.languageCodes.length; i++) {
                        if (MainActivity.languageCodes[i].equals(result.partnerGloss)) {
                            activity.questionLanguageSpinner.setSelection(i);
                            // This break leaves only the inner loop, so the first matching code
                            // wins.
                            break;
                        }
                    }
                }

                if (activity.answerLanguageSpinner != null && result.meaning != null) {
                    for (int i = 0; i < MainActivity.languageCodes.length; i++) {
                        if (MainActivity.languageCodes[i].equals(result.meaning)) {
                            activity.answerLanguageSpinner.setSelection(i);
                            break;
                        }
                    }
                }

                // The status text is set even when neither spinner changed.
                activity.setStatus("Language direction restored. Start a fresh cached round when ready.", false);
                break;
            }

            case 2: {
                GameActivity activity = (GameActivity) target;
                String mode = (String) argument;

                // Kind 2 changes the game mode only when there is no history with a non-empty
                // sessionId; otherwise the click is ignored without feedback. When history is set,
                // its sessionId must be non-null, since isEmpty is called on it.
                if (activity.history != null && !activity.history.sessionId.isEmpty()) {
                    break;
                }

                activity.gameMode = mode;
                // Choosing "syntaxkata" also resets the rounds spinner to its first entry; other
                // modes keep the current round count.
                if ("syntaxkata".equals(activity.gameMode) && activity.roundsSpinner != null) {
                    activity.roundsSpinner.setSelection(0);
                }
                // Called after gameMode is assigned, so the buttons reflect the new mode.
                activity.updateModeButtons();
                break;
            }

            case 3: {
                // Kind 3 takes two parallel arrays: target controls get sizes and argument buttons
                // get extraSizes at the same index. Both tables have four entries, so controls may
                // hold at most four items and buttons must be at least as long as controls, or
                // indexing throws. At i = 1 the control gets 1.1 and the button 0.85; at i = 0 the
                // button gets 0.
                FontSizeControl[] controls = (FontSizeControl[]) target;
                FontSizeControl[] buttons = (FontSizeControl[]) argument;
                float[] sizes = {1.25f, 1.1f, 1.1f, 1.1f};
                float[] extraSizes = {0f, 0.85f, 1f, 1f};

                for (int i = 0; i < controls.length; i++) {
                    controls[i].setFontSize(sizes[i]);
                    // Null button slots are skipped; control slots are not checked.
                    if (buttons[i] != null) buttons[i].setFontSize(extraSizes[i]);
                }
                break;
            }

            // Kind 4 passes the argument string to the callback unchanged.
            case 4:
                ((StringCallback) target).accept((String) argument);
                break;
            case 5: {
                // Kinds 5 and 6 both end in shareLink with a string URL, taken from ShareLinks.url
                // or from Uri.toString.
                MainActivity activity = (MainActivity) target;
                ShareLinks links = (ShareLinks) argument;
                activity.shareLink(links.url);
                break;
            }
            case 6: {
                MainActivity activity = (MainActivity) target;
                Uri uri = (Uri) argument;
                activity.shareLink(uri.toString());
                break;
            }
            case 7: {
                MainActivity activity = (MainActivity) target;
                AiMessageRef message = (AiMessageRef) argument;
                // Kind 7 offers the report action only for messages that are no longer queued and
                // carry a positive server id. A queued message, or one with a zero or negative id,
                // gets a toast instead.
                if (!message.queued && message.serverId > 0) {
                    // The one-entry item array and reportLabel hold the same string picked by
                    // localize from three variants. That string goes to DialogActionListener of
                    // kind 5 along with the message.
                    String[] items = new String[1];
                    String reportLabel = items[0] = activity.localize("Report AI response",
                            "\u4e3e\u62a5 AI \u56de\u590d",
                            "AI\u306e\u5fdc\u7b54\u3092\u5831\u544a");
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.localize("AI message actions", "AI \u6d88\u606f\u64cd\u4f5c",
                                    "AI\u30e1\u30c3\u30bb\u30fc\u30b8\u64cd\u4f5c"))
                            .setItems(items, new DialogActionListener(activity, message, reportLabel, 5))
                            .show();
                } else {
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(activity,
                            activity.localize("This AI message is not ready to report.",
                                    "\u8fd9\u6761 AI \u6d88\u606f\u6682\u65f6\u65e0\u6cd5\u4e3e\u62a5\u3002",
                                    "\u3053\u306eAI\u30e1\u30c3\u30bb\u30fc\u30b8\u306f\u307e\u3060\u5831\u544a\u3067\u304d\u307e\u305b\u3093\u3002"),
                            0).show();
                }
                break;
            }
            case 8: {
                MainActivity activity = (MainActivity) target;
                DialogState state = (DialogState) argument;
                // Kind 8 passes the DialogState to handleDialog with the flag set to true.
                activity.handleDialog(state, true);
                break;
            }
            case 9: {
                MainActivity activity = (MainActivity) target;
                ItemSummary summary = (ItemSummary) argument;
                // Kind 9 appends summary.page to "/p/" and converts the path with DeepLink.toUrl
                // before opening it; for page 42 the path is "/p/42".
                activity.openLink(DeepLink.toUrl("/p/" + summary.page));
                break;
            }
            case 10: {
                MainActivity activity = (MainActivity) target;
                UserHandle user = (UserHandle) argument;
                DialogState state = activity.actionSheet;
                // Kind 10 dismisses any open action-sheet dialog first, so it does not stay on
                // screen beneath the profile dialog. Both actionSheet and its dialog may be null.
                if (state != null) {
                    Dialog dialog = state.dialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                // The profile dialog opens with the user id and name from the UserHandle and the
                // flag set to false.
                activity.showProfileDialog(user.userId, user.username, false);
                break;
            }

            case 11: {
                AnalyticsLogger source = (AnalyticsLogger) target;
                k_2 offer = (k_2) argument;
                // Kind 11: the logger's dialog must be an AgentPlansDialog. If that dialog is no
                // longer active, the click ends at once.
                AgentPlansDialog plansDialog = (AgentPlansDialog) source.dialog;
                if (!plansDialog.isActive()) return;

                PurchaseFlow manager = plansDialog.billing;
                Activity activity = plansDialog.activity;
                String sku = offer.productId;
                AnalyticsLogger logger = manager.analytics;

                // Each guard below stops the flow. When the manager is not ready or is disabled,
                // nothing is logged. Otherwise one event names the reason: upgrades off logs
                // subscriptions_preparing, an unfinished restore logs restore_pending, and a
                // subscription that cannot be replaced logs manage_existing_subscription when
                // matchFound is set or verification_retry when it is not.
                if (manager.isReady()) {
                    if (!manager.disabled) {
                        if (!manager.upgradeEnabled) {
                            logger.log("subscriptions_preparing");
                        } else if (!manager.restoreComplete) {
                            logger.log("restore_pending");
                        } else if (!manager.canReplaceSubscription(sku)) {
                            logger.log(manager.matchFound ? "manage_existing_subscription" : "verification_retry");
                        } else {
                            // productDetails must hold an entry for sku and findMonthlyOffer must
                            // return non-null, since both results are dereferenced without checks.
                            k_2 product = (k_2) manager.productDetails.get(sku);
                            j_2 offerDetails = manager.findMonthlyOffer(sku);
                            // builder collects the purchase inputs: source holds the product, data
                            // ends up holding the offer token, and target holds the subscription
                            // update when one is needed.
                            androidx.activity.result.d_2 builder = new androidx.activity.result.d_2(9, '\0');
                            builder.source = product;

                            if (product.getOffer() != null) {
                                product.getOffer().getClass();
                                String basePlanId = product.getOffer().a;
                                if (basePlanId != null) builder.data = basePlanId;
                            }

                            String offerToken = offerDetails.offerToken;
                            // An empty or null offer token aborts with IllegalArgumentException
                            // before any state on manager is changed.
                            if (TextUtils.isEmpty(offerToken)) {
                                throw new IllegalArgumentException("offerToken can not be empty");
                            } else {
                                builder.data = offerToken;
                                // update starts enabled, which lets the later old-token check pass
                                // for a plain new purchase with no token.
                                SearchOptions update = new SearchOptions();
                                update.enabled = true;
                                String accountId = manager.accountId;

                                // Replacing an existing subscription needs the old purchase token
                                if (manager.matchFound) {
                                    // When matchFound is set, the subscription to replace comes
                                    // from findUpgradeSource. If none is found, the flow logs
                                    // manage_existing_subscription and ends without launching the
                                    // store.
                                    m_2 upgrade = manager.findUpgradeSource(sku);
                                    if (upgrade == null) {
                                        logger.log("manage_existing_subscription");
                                        return;
                                    }

                                    // The first entry of upgrade.a() becomes oldSku and is stored
                                    // on builder.target as a SubscriptionUpdate.
                                    String oldSku = (String) upgrade.a().get(0);
                                    SubscriptionUpdate value = new SubscriptionUpdate();
                                    value.oldSku = oldSku;
                                    builder.target = value;
                                    String oldToken = upgrade.b();
                                    // TextUtils.isEmpty(null) is true, so hasOldToken reduces to
                                    // oldToken being non-empty and noExternalId is true. An empty
                                    // old token therefore throws at the second check.
                                    boolean hasOldToken = !(TextUtils.isEmpty(oldToken) && TextUtils.isEmpty((String) null));
                                    boolean noExternalId = TextUtils.isEmpty((String) null);
                                    if (hasOldToken && !noExternalId) {
                                        throw new IllegalArgumentException(
                                                "Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                                    }
                                    if (!hasOldToken && noExternalId) {
                                        throw new IllegalArgumentException(
                                                "Old SKU purchase information(token/id) or original external transaction id must be provided.");
                                    }

                                    PurchaseParamsBuilder params = new PurchaseParamsBuilder();
                                    params.oldPurchaseToken = oldToken;
                                    // update is replaced by a fresh SearchOptions whose label
                                    // carries the old token, which the second validation below
                                    // reads.
                                    update = new SearchOptions();
                                    update.label = params.oldPurchaseToken;
                                    // pendingSku receives the old purchase token and pendingToken
                                    // the new sku; both are cleared again if launching the store
                                    // fails.
                                    manager.pendingSku = upgrade.b();
                                    manager.pendingToken = sku;
                                }

                                // disabled is set before launching, so a repeated click fails the
                                // !manager.disabled guard above.
                                manager.disabled = true;
                                logger.log("opening_store");
                                g0.c client = manager.billingClient;
                                // builder.source was set to the product looked up by sku, so this
                                // throws only when that lookup returned null.
                                if ((k_2) builder.source == null) {
                                    throw new NullPointerException(
                                            "ProductDetails is required for constructing ProductDetailsParams.");
                                }
                                // Products are passed as a list holding the single entry built
                                // from builder; the loop below rejects any null entry.
                                List<g0.f_2> params = Collections.singletonList(new g0.f_2(builder));
                                ArrayList<g0.f_2> detailsParams = new ArrayList<>(params);
                                if (detailsParams.isEmpty()) {
                                    throw new IllegalArgumentException("Details of the products must be provided.");
                                } else {
                                    int count = detailsParams.size();

                                    for (int i = 0; i < count; i++) {
                                        Object item = detailsParams.get(i);
                                        if (item == null) {
                                            throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                                        }
                                    }

                                    g0.d_2 flow = new g0.d_2();
                                    // optString returns an empty string when the key is missing,
                                    // so hasPackageName is false unless the first entry's json
                                    // carries a non-empty packageName.
                                    flow.hasPackageName = !detailsParams.get(0).b.json.optString("packageName").isEmpty();
                                    flow.accountId = accountId;

                                    // The same token rules are applied to update.label. For a new
                                    // purchase, update.enabled is true and no token is required.
                                    // For a replacement, the label holds the old token already
                                    // checked non-empty.
                                    boolean hasOldToken = !(TextUtils.isEmpty(update.label) && TextUtils.isEmpty((String) null));
                                    boolean noExternalId = TextUtils.isEmpty((String) null);
                                    if (hasOldToken && !noExternalId) {
                                        throw new IllegalArgumentException(
                                                "Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                                    }
                                    if (!update.enabled && !hasOldToken && noExternalId) {
                                        throw new IllegalArgumentException(
                                                "Old SKU purchase information(token/id) or original external transaction id must be provided.");
                                    }

                                    PurchaseParamsBuilder updateParams = new PurchaseParamsBuilder();
                                    updateParams.oldPurchaseToken = update.label;
                                    flow.updateParams = updateParams;
                                    flow.skuDetails = new ArrayList<>();
                                    flow.productParams = com.google.android.gms.internal.play_billing.u_2.k(detailsParams);
                                    // A non-zero a field on the result rolls back disabled,
                                    // pendingSku and pendingToken and logs store_unavailable, so
                                    // the user can try again. On zero, disabled stays true.
                                    if (client.b(activity, flow).a != 0) {
                                        manager.disabled = false;
                                        manager.pendingSku = null;
                                        manager.pendingToken = null;
                                        logger.log("store_unavailable");
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 12: {
                // From the next line onward, target names the local AccountStore, not the field
                // holding this DictationController.
                DictationController controller = (DictationController) target;
                AccountStore target = (AccountStore) argument;

                // Kind 12 toggles dictation. A click on the target that is already active stops
                // it; any other click clears pending work and then tries to start a session for
                // the new target.
                if (controller.activeTarget == target) {
                    controller.stop();
                } else {
                    MainActivity activity = controller.activity;
                    CommentOutbox outbox = controller.outbox;
                    controller.clearPending();

                    // Nothing happens when the controller is locked or the target is not attached
                    // and active. An active outbox session, or a failed canRecord check, shows a
                    // message instead of starting.
                    if (!controller.locked && target.isViewAttachedAndActive()) {
                        if (outbox.hasActiveSession()) {
                            controller.showMessage("Stop voice recording");
                        } else if (!controller.canRecord()) {
                            controller.showMessage("Dictation unavailable. Use the keyboard or send an audio message.");
                        } else {
                            // activeTarget is set first, so a second click on the same target
                            // takes the stop branch.
                            controller.activeTarget = target;
                            DictationSession state = controller.session;
                            String cacheKey = outbox.cacheKey();
                            String currentText = ((EditText) target.second).getText().toString();

                            state.getClass();
                            // Each session gets a fresh random UUID. It is copied to
                            // controller.requestId and passed to the timeout task and to
                            // startRecording, so work tied to an older session carries a different
                            // id.
                            state.id = UUID.randomUUID();
                            // requireNonNull throws NullPointerException on a null cache key or
                            // text before either is stored.
                            Objects.requireNonNull(cacheKey);
                            state.cacheKey = cacheKey;
                            Objects.requireNonNull(currentText);
                            state.originalText = currentText;
                            // originalText and currentText start equal, both holding what the
                            // field contained before dictation.
                            state.currentText = currentText;
                            controller.requestId = (UUID) state.id;
                            controller.setActive(target, true);
                            // checkSelfPermission returns 0 for PERMISSION_GRANTED, so a non-zero
                            // result means the audio permission is missing.
                            if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                                // permissionDenied is set to true before the first request, so a
                                // later click without the permission shows the unavailable message
                                // instead of asking again.
                                if (controller.permissionDenied) {
                                    controller.showMessage("Dictation unavailable. Use the keyboard or send an audio message.");
                                } else {
                                    controller.permissionRequested = true;
                                    controller.permissionDenied = true;
                                    UUID requestId = controller.requestId;
                                    // A SessionTask of kind 2 is scheduled 60000 ms (one minute)
                                    // later, carrying the session id captured here.
                                    controller.postDelayed(60000L, new SessionTask(controller, requestId, 2));

                                    try {
                                        activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 41031);
                                    } catch (RuntimeException e) {
                                        controller.permissionDenied = false;
                                        controller.showMessage("Dictation unavailable. Use the keyboard or send an audio message.");
                                    }
                                }
                            } else {
                                // With the permission already granted, recording starts right away
                                // for the current request id.
                                controller.startRecording(controller.requestId);
                            }
                        }
                    }
                }
                break;
            }

            case 13: {
                SocialApi controller = (SocialApi) target;
                Button anchor = (Button) argument;
                // Kind 13 rebuilds an overflow menu on each click: any previous popup is dismissed
                // and aux is run before the new popup is stored in config.
                ListPopupWindow previous = (ListPopupWindow) controller.config;
                if (previous != null) previous.dismiss();
                ((Runnable) controller.aux).run();
                ArrayList<Button> visibleButtons = new ArrayList<>();
                ArrayList<Button> allButtons = (ArrayList<Button>) controller.value;

                for (Button button : allButtons) {
                    // Visibility 0 is View.VISIBLE, so GONE and INVISIBLE buttons are left out of
                    // the menu.
                    if (button.getVisibility() == 0) visibleButtons.add(button);
                }

                // The same adapter is later handed to MenuItemClickListener, so item positions map
                // onto visibleButtons.
                ButtonListAdapter adapter = new ButtonListAdapter(visibleButtons);
                ListPopupWindow popup = new ListPopupWindow(anchor.getContext());
                controller.config = popup;
                popup.setAnchorView(anchor);
                ((ListPopupWindow) controller.config).setModal(true);
                ((ListPopupWindow) controller.config).setDropDownGravity(Gravity.END);

                // Content width is 340 dp, capped at the screen width less 32 dp. At density 3 on
                // a 1080 px wide screen that is min(1020, 1080 − 96) = 984 px.
                float density = anchor.getResources().getDisplayMetrics().density;
                int maxWidth = Math.min(Math.round(340f * density), anchor.getResources().getDisplayMetrics().widthPixels
                        - Math.round(32f * density));
                ((ListPopupWindow) controller.config).setContentWidth(maxWidth);
                ((ListPopupWindow) controller.config).setAdapter(adapter);
                ((ListPopupWindow) controller.config).setOnItemClickListener(new MenuItemClickListener(controller, adapter));
                ((ListPopupWindow) controller.config).show();
                break;
            }

            case 14: {
                AgentActivity activity = (AgentActivity) target;
                AgentMessage message = (AgentMessage) argument;
                // Kinds 14 and 15 ignore clicks while the agent activity is busy, closed or has a
                // pending request.
                if (activity.busy || activity.closed || activity.pendingRequest != null) return;

                // A message without senderLabel is only handled locally: it is removed from
                // pendingFiles and deleted, the status is cleared, and attachments and controls
                // are redrawn. Otherwise startRequest runs for the sender with a ListUpdateTask of
                // kind 1.
                if (message.senderLabel == null) {
                    activity.pendingFiles.remove(message);
                    activity.deleteMessage(message.messageId);
                    activity.showStatus("", false);
                    activity.renderAttachments();
                    activity.updateControls();
                } else {
                    activity.startRequest(message.senderLabel.sender, new ListUpdateTask(activity, message, 1));
                }
                break;
            }

            case 15: {
                AgentActivity activity = (AgentActivity) target;
                Attachment message = (Attachment) argument;
                if (activity.busy || activity.closed || activity.pendingRequest != null) return;
                // Kind 15 starts a request for the attachment with a DispatchTask3 of kind 7.
                activity.startRequest(message, new DispatchTask3(activity, 7, message));
                break;
            }

            case 16: {
                Context context = (AgentActivity) target;
                TrimmedPair pair = (TrimmedPair) argument;
                // Kind 16 opens pair.value only after validateHttpsUrl; an empty result means no
                // link is opened. If starting the VIEW activity throws, the URL is shown in a long
                // toast instead.
                String url = androidx.activity.result.d_2.validateHttpsUrl(pair.value);
                if (!url.isEmpty()) {
                    try {
                        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(context, url, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            default: {
                // Every kind not listed above lands here. The action runs only when the panel is
                // not loading and a signed-in user id is present.
                RequestsPanel panel = (RequestsPanel) target;
                Runnable action = (Runnable) argument;
                if (!panel.loading && !panel.accountSource.getSignedInUserId().isEmpty()) action.run();
                break;
            }
        }
    }
}
