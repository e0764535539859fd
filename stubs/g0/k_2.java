package g0;

import java.util.ArrayList;

import org.json.JSONObject;

// Stands in for Play Billing's ProductDetails of a subscription: its id, offers (h) and JSON.
public final class k_2 {
    public final String productId;
    public final ArrayList h;
    public final JSONObject json;

    public k_2(String productId, ArrayList h, JSONObject json) {
        this.productId = productId;
        this.h = h;
        this.json = json;
    }

    /** The one-time purchase offer; subscriptions have none. */
    public j_2 getOffer() {
        return h.isEmpty() || !"inapp".equals(json.optString("type")) ? null : (j_2) h.get(0);
    }
}
