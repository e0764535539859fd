/*
 * Forwards a result and its purchase list to the purchase flow's main handler, tagged with this
 * dispatcher's request id. The work then runs on that handler's thread as a DispatchTask2 with
 * mode 7.
 */
package app.ui;

import g0.g_2;

import java.util.List;

public final class ResultDispatcher {
    public final PurchaseFlow purchaseFlow;
    public final int requestId;

    public ResultDispatcher(PurchaseFlow purchaseFlow, int requestId) {
        this.purchaseFlow = purchaseFlow;
        this.requestId = requestId;
    }

    public final void postResult(g_2 result, List purchases) {
        this.purchaseFlow.mainHandler.post(new DispatchTask2(this.purchaseFlow, this.requestId, result, purchases, 7));
    }
}
