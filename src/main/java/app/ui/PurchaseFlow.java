/*
 * Runs a subscription purchase session through the client held in billingClient. load,
 * restorePurchases, processPurchases and canReplaceSubscription return early unless isReady, which
 * needs the flow open and the plans dialog active. The constructor checks the account id and
 * catalog and builds the client with ActionDispatcher as its purchase listener. load and
 * restorePurchases fetch owned purchases, and processPurchases sorts them into matches, blocks and
 * server verifications keyed by purchase token. requestCounter is passed to the callbacks of each
 * restore and verification. canReplaceSubscription combines the resulting flags with
 * findMonthlyOffer and findUpgradeSource to decide whether a plan switch may be offered.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.agent.http.AgentApiClient;
import app.billing.AnalyticsLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class PurchaseFlow implements AutoCloseable {
    public final SocialApi billingContext;
    public final AnalyticsLogger analytics;
    public final String accountId;
    /**
     * Maps each product id to the value that findMonthlyOffer compares with each offer's a field.
     */
    public final Map catalog;
    public final boolean upgradeEnabled;
    /**
     * Result of canReplaceSubscription when no owned purchase matched the catalog.
     */
    public final boolean fallbackAllowed;
    /**
     * Together with oldSkuSet and replacementWindowEnd, this describes the allowed switch: the
     * owned product id, the ids it may switch to, and an end time compared with the current epoch
     * seconds.
     */
    public String oldSku;
    public Set oldSkuSet;
    public long replacementWindowEnd;
    public final g0.c billingClient;
    public boolean closed;
    /**
     * Keyed by product id; findMonthlyOffer returns null for any id missing here.
     */
    public final HashMap productDetails = new HashMap();
    /**
     * Tokens whose verification is in flight; restorePurchases and canReplaceSubscription both
     * hold off until this set is empty.
     */
    public final HashSet processingTokens = new HashSet();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * findUpgradeSource needs exactly one entry here and one in pendingPurchases, and takes the
     * old purchase from pendingPurchases.
     */
    public final HashMap purchasesByToken = new HashMap();
    public final HashMap pendingPurchases = new HashMap();
    public boolean restoreComplete;
    /**
     * Set once any owned single-product or multi-product purchase names a catalog product.
     */
    public boolean matchFound;
    public boolean disabled;
    /**
     * Set when an owned purchase has to be handled outside this flow: a multi-product purchase
     * containing a catalog product, one tied to a different account id, or one with purchaseState
     * 4.
     */
    public boolean blocked;
    /**
     * Incremented before each restore; verification callbacks get the current value without
     * incrementing it.
     */
    public int requestCounter;
    public String pendingSku;
    public String pendingToken;

    public PurchaseFlow(Activity activity, String accountId, Map catalog, boolean enableUpgrade, boolean fallbackAllowed, String oldSku, Set oldSkuSet, long replacementWindowEnd, SocialApi billingContext, AnalyticsLogger analytics) {
        // The account id must be exactly 64 lowercase hexadecimal characters, so uppercase or
        // shorter ids are rejected; an empty catalog is rejected too, and a null one throws
        // NullPointerException.
        if (accountId == null || !accountId.matches("[a-f0-9]{64}") || catalog.isEmpty()) {
            throw new IllegalArgumentException("Verified billing account and catalog required.");
        }
        this.billingContext = billingContext;
        this.analytics = analytics;
        this.accountId = accountId;
        this.catalog = androidx.activity.SharedHelpers.unmodifiableCopy(catalog);
        this.upgradeEnabled = enableUpgrade;
        this.fallbackAllowed = fallbackAllowed;
        this.oldSku = oldSku;
        // The set is copied into a new HashSet before it is wrapped, so later changes to the
        // caller's set do not show here; a null set throws.
        this.oldSkuSet = Collections.unmodifiableSet(new HashSet(oldSkuSet));
        this.replacementWindowEnd = replacementWindowEnd;
        Context appContext = activity.getApplicationContext();
        g0.b_2 clientBuilder = new g0.b_2(appContext);
        // The dispatcher gets this flow and the analytics logger and is installed as the builder's
        // purchase-update listener.
        ActionDispatcher dispatcher = new ActionDispatcher(this, 8, analytics);
        clientBuilder.c = dispatcher;
        AgentApiClient apiClient = new AgentApiClient(8);
        clientBuilder.a = apiClient;
        clientBuilder.d = true;
        if (appContext == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        if (clientBuilder.c == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        if (clientBuilder.a == null) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        if (clientBuilder.c != null) {
            AgentApiClient agentApiClient = clientBuilder.a;
            ActionDispatcher actionDispatcher = clientBuilder.c;
            // The result of clientBuilder.a() picks between the two client classes; both get the
            // same API client, context, dispatcher and builder.
            this.billingClient = clientBuilder.a() ? new g0.b0_2(agentApiClient, appContext, actionDispatcher, clientBuilder) : new g0.c(agentApiClient, appContext, actionDispatcher, clientBuilder);
        } else {
            AgentApiClient agentApiClient = clientBuilder.a;
            this.billingClient = clientBuilder.a() ? new g0.b0_2(agentApiClient, appContext, clientBuilder) : new g0.c(agentApiClient, appContext, clientBuilder);
        }
    }

    public final boolean canReplaceSubscription(String targetSku) {
        // A closed flow, a disabled upgrade, an unfinished restore, a block or any verification in
        // flight rules out a switch.
        if (!isReady() || !this.upgradeEnabled || !this.restoreComplete || this.disabled || this.blocked || !this.processingTokens.isEmpty()) {
            return false;
        }
        if (findMonthlyOffer(targetSku) == null) {
            return false;
        }
        // When no catalog purchase is owned there is nothing to upgrade from, so the configured
        // fallback decides; otherwise an eligible upgrade source must exist.
        if (!this.matchFound) {
            return this.fallbackAllowed;
        }
        return findUpgradeSource(targetSku) != null;
    }

    public final boolean isReady() {
        return !this.closed && ((AgentPlansDialog) this.billingContext.aux).isActive();
    }

    /**
     * Reconnects a lost store connection (its setup queries the products and restores again);
     * with a live connection only the purchases are restored.
     */
    public final void load() {
        if (!isReady()) {
            return;
        }
        if (this.billingClient.B()) {
            restorePurchases();
        } else {
            this.billingClient.d(new CommentOutbox(this));
        }
    }

    @Override
    public final void close() {
        // Setting closed first makes isReady false, so load, restorePurchases, processPurchases
        // and canReplaceSubscription all return early from then on.
        this.closed = true;
        this.processingTokens.clear();
        this.productDetails.clear();
        this.purchasesByToken.clear();
        this.pendingPurchases.clear();
        this.pendingSku = null;
        this.pendingToken = null;
        this.billingClient.a();
    }

    public final void processPurchases(List purchaseList) {
        if (!isReady() || purchaseList == null) {
            return;
        }
        // A purchase takes one of three paths: several product ids, a single catalog product, or a
        // single non-catalog product, which is ignored.
        for (g0.m_2 purchase : (List<g0.m_2>) purchaseList) {
            List skus = purchase.a();
            JSONObject obj = purchase.c;
            g0.a_2 identifiers = null;
            // A multi-product purchase that includes catalog products blocks the flow and logs
            // once for each matching id; e.g. ids [catalogA, other, catalogB] log twice.
            if (skus.size() != 1) {
                List skus2 = purchase.a();
                int size = skus2.size();
                int j = 0;
                while (j < size) {
                    Object skuObj = skus2.get(j);
                    j++;
                    String sku = (String) skuObj;
                    if (this.catalog.containsKey(sku)) {
                        this.matchFound = true;
                        this.blocked = true;
                        this.analytics.log("manage_existing_subscription");
                    }
                }
            } else if (this.catalog.containsKey(purchase.a().get(0))) {
                this.matchFound = true;
                this.purchasesByToken.put(purchase.b(), purchase);
                String acctId = obj.optString("obfuscatedAccountId");
                String profId = obj.optString("obfuscatedProfileId");
                g0.a_2 billingCache = (acctId == null && profId == null) ? null : new g0.a_2(0, acctId);
                if (billingCache == null) {
                    this.analytics.log("purchase_belongs_to_another_account");
                    this.blocked = true;
                } else {
                    String acctId2 = obj.optString("obfuscatedAccountId");
                    String profId2 = obj.optString("obfuscatedProfileId");
                    if (acctId2 != null || profId2 != null) {
                        identifiers = new g0.a_2(0, acctId2);
                    }
                    String s2 = identifiers.b;
                    // The identifiers' b value must equal accountId exactly; any other value is
                    // logged as another account's purchase and blocks the flow.
                    if (!this.accountId.equals(s2)) {
                        this.analytics.log("purchase_belongs_to_another_account");
                        this.blocked = true;
                    } else {
                        // A missing purchaseState defaults to 1 and goes on to verification; only
                        // 4 blocks.
                        int state = obj.optInt("purchaseState", 1);
                        if (state == 4) {
                            this.analytics.log("payment_pending");
                            this.blocked = true;
                        } else {
                            String token = purchase.b();
                            // Set.add returns false for a token already in flight, so a purchase
                            // reported twice starts only one verification.
                            if (this.processingTokens.add(token)) {
                                this.analytics.log("verifying_purchase");
                                // Verification reuses the current counter without incrementing it,
                                // which ties the result to the latest restore.
                                int requestToken = this.requestCounter;
                                ArrayList skus3 = purchase.a();
                                String sku2 = (String) skus3.get(0);
                                SyncTarget purchaseCallback = new SyncTarget(this, token, requestToken, purchase);
                                SocialApi executor = this.billingContext;
                                AgentPlansDialog plans = (AgentPlansDialog) executor.aux;
                                // With the plans dialog active, the server check runs on its
                                // executor with the token, the first product id and the context's
                                // two maps; otherwise a ShowCommentsTask for the token is posted
                                // to the main thread with false.
                                if (plans.isActive()) {
                                    Executor presenter = plans.executor;
                                    HashMap app = (HashMap) executor.value;
                                    HashMap configMap = (HashMap) executor.config;
                                    presenter.execute(new ActionTask(executor, token, app, sku2, configMap, purchaseCallback));
                                } else {
                                    ShowCommentsTask task = new ShowCommentsTask(this, token, requestToken, false, purchase);
                                    this.mainHandler.post(task);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final void restorePurchases() {
        if (!isReady()) {
            return;
        }
        g0.c client = this.billingClient;
        boolean isReady = client.z;
        if (!isReady) {
            isReady = client.B();
        }
        // Restores are skipped while disabled or while any verification is in flight, so a restore
        // never overlaps a verification.
        if (!isReady || this.disabled || !this.processingTokens.isEmpty()) {
            return;
        }
        // Pre-increment gives each restore a new number, e.g. 3 becomes 4 and the listener carries
        // 4; clearing restoreComplete makes canReplaceSubscription return false until it is set
        // again.
        int requestToken = ++this.requestCounter;
        this.restoreComplete = false;
        this.analytics.log("restore_pending");
        ResultDispatcher listener = new ResultDispatcher(this, requestToken);
        g0.t_2 task = new g0.t_2(client, listener);
        // The query gets 30000 ms, and the timeout handler is built with the same listener.
        long timeoutMs = 30000L;
        com.google.android.gms.internal.play_billing.w0_2 onTimeout = new com.google.android.gms.internal.play_billing.w0_2(client, 3, listener);
        // Callbacks use a handler on the calling thread's looper when that thread has one, and the
        // client's e handler otherwise.
        Handler mainThreadHandler = Looper.myLooper() == null ? client.e : new Handler(Looper.myLooper());
        // A null return from scheduling counts as failure: the result from client.i() is passed to
        // client.q and posted straight to the listener, so the listener still receives a result.
        if (g0.c.f(task, timeoutMs, onTimeout, mainThreadHandler, client.e()) == null) {
            g0.g_2 newResult = client.i();
            client.q(25, 9, newResult);
            com.google.android.gms.internal.play_billing.r_2 logger = com.google.android.gms.internal.play_billing.u_2.d;
            listener.postResult(newResult, com.google.android.gms.internal.play_billing.y_2.g);
        }
    }

    public final g0.j_2 findMonthlyOffer(String targetSku) {
        g0.k_2 holder = (g0.k_2) this.productDetails.get(targetSku);
        if (holder == null) {
            return null;
        }
        ArrayList offers = holder.h;
        if (offers == null) {
            return null;
        }
        g0.j_2 resultOffer = null;
        for (Object offerObj : offers) {
            g0.j_2 offerDetails = (g0.j_2) offerObj;
            // Only offers whose a equals the catalog value and whose b is null count; a second
            // such offer makes the result ambiguous and returns null.
            if (((String) this.catalog.get(targetSku)).equals(offerDetails.a) && offerDetails.b == null) {
                if (resultOffer != null) {
                    return null;
                }
                resultOffer = offerDetails;
            }
        }
        if (resultOffer == null) {
            return null;
        }
        ArrayList phases = (ArrayList) resultOffer.d.d;
        // The offer qualifies only with exactly one phase whose period is "P1M" (ISO 8601 for one
        // month) and whose e is 1; e.g. two phases or "P1Y" return null.
        if (phases.size() == 1 && "P1M".equals(((g0.i_2) phases.get(0)).d) && ((g0.i_2) phases.get(0)).e == 1) {
            return resultOffer;
        }
        return null;
    }

    public final g0.m_2 findUpgradeSource(String targetSku) {
        // Exactly one tracked purchase and one pending purchase are needed; with none or several,
        // the source would be ambiguous.
        if (this.purchasesByToken.size() != 1 || this.pendingPurchases.size() != 1) {
            return null;
        }
        g0.m_2 oldPurchase = (g0.m_2) this.pendingPurchases.values().iterator().next();
        String oldProductId = (String) oldPurchase.a().get(0);
        g0.j_2 oldOffer = findMonthlyOffer(oldProductId);
        g0.j_2 newOffer = findMonthlyOffer(targetSku);
        if (oldOffer == null || newOffer == null) {
            return null;
        }
        g0.i_2 oldPhase = (g0.i_2) ((ArrayList) oldOffer.d.d).get(0);
        g0.i_2 newPhase = (g0.i_2) ((ArrayList) newOffer.d.d).get(0);
        String pendingSku = this.oldSku;
        Set pendingSet = this.oldSkuSet;
        long windowEnd = this.replacementWindowEnd;
        // Epoch seconds, the same unit that replacementWindowEnd is compared in.
        long now = System.currentTimeMillis() / 1000;
        long oldExpiry = oldPhase.b;
        String oldCadence = oldPhase.c;
        long newExpiry = newPhase.b;
        String newCadence = newPhase.c;
        // Every test must pass: the old id equals oldSku, the target differs and is in oldSkuSet,
        // the window has not ended, the old phase's b is positive and the new one's is larger, and
        // both c values match and are non-empty; e.g. old b 500 and new b 400 fails.
        if (pendingSku == null || !pendingSku.equals(oldProductId) || oldProductId.equals(targetSku) || !pendingSet.contains(targetSku) || windowEnd <= now || oldExpiry <= 0 || newExpiry <= oldExpiry || oldCadence == null || oldCadence.isEmpty() || !oldCadence.equals(newCadence)) {
            return null;
        }
        return oldPurchase;
    }
}
