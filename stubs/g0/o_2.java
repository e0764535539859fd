package g0;

// Stands in for Play Billing's QueryProductDetailsParams.Product: one subscription id to query.
public final class o_2 {
    public final String a;

    public o_2(e_2 builder) {
        this.a = builder.a;
    }
}
