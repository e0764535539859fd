/*
 * Runs one of three background jobs chosen by kind, keeping each job's inputs in the generic
 * target, data, extra, values, source and notify fields and casting them back inside run. Kind 0
 * applies fetched plan prices to the plans dialog, sets the purchase flow's plan-change data, and
 * then posts a ShowCommentsTask to the owner's main handler. Kind 1 applies a loaded agent session
 * to AgentActivity and redraws it. Other kinds download an attachment, build a preview from it,
 * and post a UiTask with either the preview or the failure to the activity's main handler.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.agent.ui.AgentException;
import app.agent.ui.Attachment;
import app.agent.ui.Entitlements;
import app.agent.ui.ListResult;
import app.preview.PreviewSpec;
import g0.m_2;

import art.lazying.echomind.agent.AgentActivity;

import androidx.activity.result.d_2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask2 implements Runnable {

    /**
     * Selects the branch in run. The first constructor always sets 0, and the second takes it from
     * its last argument.
     */
    public final int kind;
    /**
     * These fields mean different things for each kind, so the casts in run must match what the
     * constructor stored.
     */
    public final Object target;
    public final Object data;
    public final Object extra;
    public final Object values;
    public final Object source;
    public final boolean notify;

    /**
     * Builds a kind 0 task. The api passed in must carry an AgentPlansDialog in its aux field,
     * because run casts that field.
     */
    public BackgroundTask2(SocialApi api, boolean enabled, JSONObject plans, HashMap prices, JSONObject config, SyncTarget syncTarget
    ) {
        this.kind = 0;
        this.target = api;
        this.notify = enabled;
        this.data = plans;
        this.values = prices;
        this.extra = config;
        this.source = syncTarget;
    }


    /**
     * Builds a task for kind i. Kind 1 reads obj1 to obj4 as the loaded result, session id,
     * message list and list result; the default branch reads them as the session id, attachment,
     * layout and text view.
     */
    public BackgroundTask2(AgentActivity activity, Object obj1, Object obj2, Object obj3, Object obj4, boolean flag, int i) {
        this.kind = i;
        this.target = activity;
        this.data = obj1;
        this.extra = obj2;
        this.values = obj3;
        this.source = obj4;
        this.notify = flag;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                boolean enabled = this.notify;
                JSONObject plans = (JSONObject)this.data;
                HashMap prices = (HashMap)this.values;
                JSONObject config = (JSONObject)this.extra;
                SyncTarget syncTarget = (SyncTarget)this.source;
                AgentPlansDialog plansDialog = (AgentPlansDialog)((SocialApi)this.target).aux;
                // Plans are applied only when the dialog is active and enabled is true; otherwise
                // the dialog is left untouched.
                if (plansDialog.isActive() && enabled) {
                    plansDialog.updatePlans(prices, plans);
                    if (plansDialog.billing != null) {
                        JSONObject planChange = config == null ? null : config.optJSONObject("plan_change");
                        HashSet targetIds = new HashSet();
                        String currentProductId = null;
                        long expiresAt = 0L;
                        // Plan-change data is filled in only when sales are enabled and the
                        // plan_change block is enabled with the prorated policy. In every other
                        // case the purchase flow is reset to no old SKU, an empty set and an end
                        // of 0, so values from an earlier update do not survive.
                        if (config != null && config.optBoolean("sales_enabled") && planChange != null && planChange.optBoolean("enabled") && "charge_prorated_difference".equals(planChange.optString("policy"))) {
                            JSONArray productIds = planChange.optJSONArray("target_product_ids");
                            if (productIds != null) {
                                for (int index = 0; index < productIds.length(); ++index) {
                                    targetIds.add(productIds.optString(index));
                                }
                            }
                            // The null fallback leaves currentProductId null when the key is
                            // absent, and a missing expires_at reads as 0.
                            currentProductId = planChange.optString("current_product_id", null);
                            expiresAt = planChange.optLong("expires_at");
                        }
                        PurchaseFlow purchaseManager = plansDialog.billing;
                        purchaseManager.oldSku = currentProductId;
                        // The purchase flow gets a fresh copy wrapped as read-only, so later
                        // changes to targetIds cannot reach it.
                        purchaseManager.oldSkuSet = Collections.unmodifiableSet(new HashSet(targetIds));
                        purchaseManager.replacementWindowEnd = expiresAt;
                    }
                }
                // Recomputed after the update so the comments task sees the dialog's current
                // state. That task is posted whether or not the plans were applied.
                boolean showPlans = plansDialog.isActive() && enabled;
                PurchaseFlow owner = syncTarget.owner;
                String name = syncTarget.name;
                int count = syncTarget.count;
                m_2 purchaseHistory = syncTarget.payload;
                owner.mainHandler.post(new ShowCommentsTask(owner, name, count, showPlans, purchaseHistory));
                return;
            }
            case 1: {
                boolean openAfterLoad = this.notify;
                AgentActivity activity = (AgentActivity)this.target;
                d_2 result = (d_2)this.data;
                String sessionId = (String)this.extra;
                ArrayList messages = (ArrayList)this.values;
                ListResult listResult = (ListResult)this.source;
                ArrayList sessionItems = activity.chatOptions;
                // A destroyed activity gets no updates; returning here skips every UI call below.
                if (activity.destroyed) return;
                activity.sessionState = (Entitlements)result.target;
                activity.agentSettings = (AgentSettings)result.source;
                // chatOptions is cleared and refilled in place rather than replaced, so any holder
                // of this same list sees the new items.
                sessionItems.clear();
                sessionItems.addAll((List)result.data);
                activity.selectThread(sessionId);
                activity.renderItems();
                activity.setSending(false);
                activity.setMessages(messages);
                activity.applyResult(sessionId, listResult);
                activity.setLoading(false);
                activity.historySource = listResult.source;
                activity.showItems(listResult.items);
                activity.renderMessages(activity.chatMessages, true);
                activity.updateControls();
                // The session is opened only when the caller asked for it, and only after the
                // screen has been fully refreshed.
                if (!openAfterLoad) return;
                activity.openSession(sessionId);
                return;
            }
            default: {
                boolean flag = this.notify;
                AgentActivity activity = (AgentActivity)this.target;
                String sessionId = (String)this.data;
                Attachment attachment = (Attachment)this.extra;
                LinearLayout layout = (LinearLayout)this.values;
                TextView view = (TextView)this.source;
                int accentColor = AgentActivity.ACCENT_COLOR;
                Exception exception = null;
                PreviewSpec previewSpec = null;
                try {
                    // The download and file resolution sit inside the try, so a failure there also
                    // ends in the exception path, with previewSpec left null.
                    File file = activity.resolveAttachmentFile(attachment, activity.apiClient.downloadAttachmentContent(sessionId, attachment));
                    String category = d_2.mimeCategory(attachment.mimeType);
                    // The category string for the attachment's MIME type picks the preview form:
                    // image, pdf, text, audio, or an error for anything else.
                    if ("image".equals(category)) {
                        Bitmap bitmap;
                        // The temporary file is deleted in finally, so it is removed even when
                        // decoding throws; image and pdf previews keep only the bitmap.
                        try {
                            bitmap = activity.decodeImage(file);
                        } finally {
                            activity.deleteTempFile(file);
                        }
                        previewSpec = new PreviewSpec("image", bitmap, "", null);
                    } else if ("pdf".equals(category)) {
                        Bitmap bitmap;
                        try {
                            bitmap = activity.renderPdfPreview(file);
                        } finally {
                            activity.deleteTempFile(file);
                        }
                        previewSpec = new PreviewSpec("pdf", bitmap, "", null);
                    } else if ("text".equals(category)) {
                        byte[] bytes;
                        try {
                            bytes = AgentActivity.readFileBytes(file);
                        } finally {
                            activity.deleteTempFile(file);
                        }
                        // The bytes are decoded as UTF-8, and String decoding replaces malformed
                        // sequences instead of throwing.
                        String text = new String(bytes, StandardCharsets.UTF_8);
                        previewSpec = new PreviewSpec("text", null, text, null);
                    } else if ("audio".equals(category)) {
                        // Audio is the one category whose file is not deleted here, because the
                        // preview holds the File itself.
                        previewSpec = new PreviewSpec("audio", null, "", file);
                    } else {
                        // Unsupported categories delete the file before throwing, and the catch
                        // below passes the error on to UiTask.
                        activity.deleteTempFile(file);
                        throw new AgentException(activity.strings.getLabel(71));
                    }
                }
                catch (Exception caught) {
                    exception = caught;
                }
                // Exactly one of previewSpec and exception is non-null at this point. UiTask
                // receives both, along with the layout and view it updates.
                activity.mainHandler.post(new UiTask(activity, attachment, sessionId, previewSpec, layout, exception, view, flag));
            }
        }

    }
}
