package g0;

import java.util.List;

// Stands in for Play Billing's QueryProductDetailsParams (and its builder): the products (a).
public final class n_2 {
    public List a;
}
