package g0;

// Stands in for Play Billing's QueryProductDetailsParams.Product.Builder: the product id (a).
public final class e_2 {
    public String a;
}
