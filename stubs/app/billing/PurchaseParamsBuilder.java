package app.billing;

// Stands in for Play Billing's SubscriptionUpdateParams: the purchase token being replaced.
public final class PurchaseParamsBuilder {
    public String oldPurchaseToken;
}
