package g0;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Stands in for Play Billing's Purchase, read from its original JSON (c).
public final class m_2 {
    public final JSONObject c;

    public m_2(JSONObject c) {
        this.c = c;
    }

    /** The product ids bought. */
    public ArrayList a() {
        ArrayList products = new ArrayList();
        JSONArray ids = c.optJSONArray("productIds");
        for (int index = 0; ids != null && index < ids.length(); index++) products.add(ids.optString(index));
        return products;
    }

    /** The purchase token. */
    public String b() {
        return c.optString("purchaseToken");
    }
}
