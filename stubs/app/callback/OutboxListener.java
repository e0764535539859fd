package app.callback;

// Stands in for Play Billing's BillingClientStateListener: the setup result, or the loss of the
// service.
public interface OutboxListener {
    void onResult(g0.g_2 result);

    void onDrained();
}
