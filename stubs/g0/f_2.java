package g0;

// Stands in for Play Billing's BillingFlowParams.ProductDetailsParams: the product (b) and the
// offer token (c) a purchase flow buys.
public final class f_2 {
    public final k_2 b;
    public final String c;

    public f_2(androidx.activity.result.d_2 builder) {
        this.b = (k_2) builder.source;
        this.c = (String) builder.data;
    }
}
