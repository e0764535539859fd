package s2;

import java.util.List;

// Stands in for Play Billing's QueryProductDetailsResult: the product details found.
public final class c {
    public final List products;

    public c(List products) {
        this.products = products;
    }
}
