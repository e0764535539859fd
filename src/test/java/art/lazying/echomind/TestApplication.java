package art.lazying.echomind;

import android.app.Application;
import app.agent.http.AgentApiClient;
import app.ui.AccountStore;
import app.ui.AiConsent;
import app.ui.AppUtils;

/**
 * Each test starts the app as a new process would: the process-wide state a previous test left
 * in the shared sandbox (the live session, the AI consent, the billing stand-in) is cleared.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AccountStore.currentSessionId = "";
        AppUtils.sessionActive = false;
        AppUtils.sessionUserId = 0;
        AppUtils.sessionUsername = "";
        AppUtils.sessionLabel = "";
        AgentApiClient.sharedInstance = null;
        AiConsent.permissionGranted.set(false);
        g0.c.storeProducts.clear();
        g0.c.ownedPurchases.clear();
        g0.c.purchaseResponse = 1;
    }
}
