/*
 * Runs the plans dialog against the server's https port. Class setup fetches that port and its
 * certificate, builds a Conscrypt TLS context that trusts only that certificate and points
 * echomind.origin at it; teardown restores the plain origin. The test stocks two monthly products
 * through product(), signs in and opens Agent plans from Settings. It then checks the listed
 * prices, a restore that finds nothing and a Pro purchase that ends canceled with the plan
 * unchanged.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.ui.AgentPlansDialog;
import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The plans dialog talks to the billing account only over https: in a sandbox of its own, the
 * app's origin is the stand-in's https door, whose certificate this JVM trusts. TLS is Conscrypt's,
 * as on Android: Robolectric puts Conscrypt first, and the JDK's TLS then fails to start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "art.lazying.echomind.plans")
public class AgentPlansTest {
    /**
     * The origin returned by StandInListener.start(), written back to echomind.origin after the
     * class.
     */
    static String httpOrigin;

    @BeforeClass
    public static void useTheHttpsDoor() throws Exception {
        httpOrigin = StandInListener.start();
        JSONObject tls = TestAccounts.call("GET", "/stand-in/tls", null, null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null gives an empty store, so the certificate added next is its only entry.
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(tls.getString("certificate")))));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ssl.init(null, trust.getTrustManagers(), null);
        // Every HttpsURLConnection opened afterwards without its own factory uses this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        System.setProperty("echomind.origin", "https://localhost:" + tls.getInt("port"));
    }

    @AfterClass
    public static void backToHttp() {
        System.setProperty("echomind.origin", httpOrigin);
    }

    /**
     * Wraps one entry built from the price, the micros, USD, P1M and 1 in a monthly offer list,
     * then passes the id, that list and a JSON of productId, subs type and package name.
     */
    static g0.k_2 product(String id, String price, long micros) throws Exception {
        g0.i_2 monthly = new g0.i_2(price, micros, "USD", "P1M", 1);
        g0.j_2 offer = new g0.j_2("monthly", null, new g0.l_2(new ArrayList<>(Arrays.asList(monthly))), "offer-" + id);
        return new g0.k_2(id, new ArrayList<>(Arrays.asList(offer)), new JSONObject().put("productId", id).put("type", "subs").put("packageName", "art.lazying.echomind"));
    }

    @Test
    public void thePlansAreListedAPurchaseStaysUnpaidAndRestoreFindsNothing() throws Exception {
        // At a million micros per unit, 4_990_000 micros is $4.99, which matches the Plus line the
        // dialog must list.
        g0.c.storeProducts.put("echomind_plus_monthly", product("echomind_plus_monthly", "$4.99", 4_990_000L));
        g0.c.storeProducts.put("echomind_pro_monthly", product("echomind_pro_monthly", "$9.99", 9_990_000L));
        TestAccounts.signedIn("agplans");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.authState == 3 && main.currentUserId > 0);
        click(main.tabBar, "Settings");
        click(main.getWindow().getDecorView(), "Agent plans");
        AgentPlansDialog plans = main.chatDatabase;
        View view = plans.dialog.getWindow().getDecorView();
        // Waiting for restoreComplete as well as the Pro line means the first restore has run
        // before the status text is checked.
        waitFor(() -> find(view, "Pro \u00b7 $9.99 / month") != null && plans.billing.restoreComplete);
        assertNotNull(find(view, "Plus \u00b7 $4.99 / month"));
        waitFor(() -> plans.statusText.getText().toString().equals("No current Google Play subscriptions were found."));

        assertTrue(find(view, "Subscribe to Pro").isEnabled() && find(view, "Subscribe to Plus").isEnabled());
        click(view, "Subscribe to Pro");
        // The purchase ends in the canceled status rather than a plan change, and a second restore
        // again finds nothing.
        waitFor(() -> plans.statusText.getText().toString().equals("Purchase canceled. Your current plan is unchanged."));
        click(view, "Restore purchases");
        waitFor(() -> plans.statusText.getText().toString().equals("No current Google Play subscriptions were found."));
    }
}
