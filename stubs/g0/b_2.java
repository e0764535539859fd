package g0;

import android.content.Context;

import app.agent.http.AgentApiClient;
import app.ui.ActionDispatcher;

// Stands in for Play Billing's BillingClient.Builder: pending-purchase support (a), the purchases
// listener (c) and whether pending purchases are enabled (d).
public final class b_2 {
    public final Context context;
    public AgentApiClient a;
    public ActionDispatcher c;
    public boolean d;

    public b_2(Context context) {
        this.context = context;
    }

    /** Whether the client handles pending purchases (b0_2) or not (c). */
    public final boolean a() {
        return a != null && d;
    }
}
