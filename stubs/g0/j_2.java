package g0;

// Stands in for Play Billing's SubscriptionOfferDetails: base plan id (a), offer id (b, null for
// the base plan itself), pricing (d) and the token a purchase flow names it by.
public final class j_2 {
    public final String a;
    public final String b;
    public final l_2 d;
    public final String offerToken;

    public j_2(String a, String b, l_2 d, String offerToken) {
        this.a = a;
        this.b = b;
        this.d = d;
        this.offerToken = offerToken;
    }
}
