package billing;

import android.util.Log;

// Stands in for Play Billing's connection logger, which records a failed billing operation.
public final class BillingConnection {
    public void logFailure(int reason, int operation, g0.g_2 result) {
        Log.w("BillingClient", "Billing operation " + operation + " failed (" + reason + "): " + result.b);
    }
}
