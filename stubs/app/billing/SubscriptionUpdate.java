package app.billing;

// Stands in for Play Billing's ProductDetailsParams subscription update: the product replaced.
public final class SubscriptionUpdate {
    public String oldSku;
}
