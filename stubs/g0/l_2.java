package g0;

import java.util.ArrayList;

// Stands in for Play Billing's PricingPhases: the phases (d) of an offer, in order.
public final class l_2 {
    public final ArrayList d;

    public l_2(ArrayList d) {
        this.d = d;
    }
}
