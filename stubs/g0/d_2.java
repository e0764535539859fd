package g0;

import java.util.ArrayList;
import java.util.List;

// Stands in for Play Billing's BillingFlowParams: what a purchase flow buys, for which account,
// and which subscription it replaces.
public final class d_2 {
    public boolean hasPackageName;
    public String accountId;
    public app.billing.PurchaseParamsBuilder updateParams;
    public ArrayList skuDetails;
    public List productParams;
}
