package billing;

// Stands in for Play Billing's shared results; overrideFailure is the answer when the billing
// override service fails.
public final class BillingResults {
    public static final g0.g_2 overrideFailure = new g0.g_2(6, "An internal error occurred.");
}
