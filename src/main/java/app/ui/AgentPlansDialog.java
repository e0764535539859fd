/*
 * Builds and runs a dialog that shows AI Agent plans, a status line, an optional current-plan note
 * and a container for plan buttons, plus buttons that restore purchases or open store, privacy and
 * terms pages. Callers call prepare, which checks the account and schedules a watchdog; every user
 * action and refresh is then gated by isActive, which ties the dialog to the account session it
 * was opened for. updatePlans relabels the plan buttons from a tier-to-plan map, and postRequest
 * sends an authenticated JSON POST and accepts only a successful reply for the same user. close
 * tears down the handler callbacks, billing flow, executor and dialog exactly once.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class AgentPlansDialog implements AutoCloseable {
    public final Activity activity;
    public final int userId;
    public final String sessionToken;
    public final DelayedAdvanceTask owner;
    public final AlertDialog dialog;
    public final TextView statusText;
    public final TextView noteText;
    public final LinearLayout subscriptionList;
    /**
     * Main-looper handler for delayed work; close removes any pending refreshTask from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread; shutdownNow in close drops queued tasks and interrupts a running
     * one.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ArrayList<Button> planButtons = new ArrayList<>();
    /**
     * Maps each plan button's tag string to its tier key, so updatePlans can find the plan that
     * belongs to a button.
     */
    public final HashMap<String, String> tagToTier = new HashMap<>();
    /**
     * May be null until assigned; refreshTask and close check for null before using it.
     */
    public PurchaseFlow billing;
    /**
     * Empty means no recognised current plan; updatePlans sets it and uses it to pick button
     * labels.
     */
    public String currentTier = "";
    public String pendingTier = "";
    /**
     * Set by the first close call so that later calls return at once.
     */
    public boolean closed;
    /**
     * Reads billing into a local so the null check and the load call see the same reference.
     */
    public final Runnable refreshTask = () -> {
        if (isActive()) {
            PurchaseFlow billing = this.billing;
            if (billing != null) {
                billing.load();
            }
        }
    };

    public AgentPlansDialog(Activity activity, int userId, String sessionToken, DelayedAdvanceTask owner) {
        this.activity = activity;
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.owner = owner;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, e.g. a density of 2.0 gives 40 px of padding on each side.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.addView(createTextView("Everyday chat, posts and language enhancement stay unlimited. Plans increase your AI Agent allowance; Agent use does not spend LAC."));
        statusText = createTextView("Loading plans…");
        root.addView(statusText);
        noteText = createTextView("");
        noteText.setVisibility(View.GONE);
        root.addView(noteText);
        subscriptionList = new LinearLayout(activity);
        subscriptionList.setOrientation(LinearLayout.VERTICAL);
        root.addView(subscriptionList);
        Button restore = createButton("Restore purchases");
        restore.setOnClickListener(ignored -> {
            if (isActive()) billing.restorePurchases();
        });
        root.addView(restore);
        Button manage = createButton("Manage Google Play subscriptions");
        // The store page link carries the app package name and the monthly product id as query
        // parameters.
        manage.setOnClickListener(ignored -> openUrl(
                "https://play.google.com/store/account/subscriptions"
                        + "?package=" + activity.getPackageName()
                        + "&sku=" + ServerConfig.APP_PRODUCT_PRO_MONTHLY));
        root.addView(manage);
        Button privacy = createButton("Privacy policy");
        privacy.setOnClickListener(ignored -> openUrl(ServerConfig.PRIVACY_POLICY_URL));
        root.addView(privacy);
        Button terms = createButton("Terms of use");
        terms.setOnClickListener(ignored -> openUrl(ServerConfig.TERMS_OF_USE_URL));
        root.addView(terms);
        root.addView(createTextView("Monthly subscriptions renew automatically until canceled in Google Play. Daily allowances reset at 00:00 UTC and do not accumulate."));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(root);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Agent plans")
                .setView(scroll)
                .setNegativeButton("Close", (d, w) -> close())
                .create();
        dialog.setOnDismissListener(ignored -> close());
    }

    @Override
    public final void close() {
        // close can be reached twice, because dismiss below fires the dismiss listener again; the
        // flag makes the second call a no-op.
        if (closed) return;
        closed = true;
        // Drops a pending refresh so billing.load cannot run after teardown.
        mainHandler.removeCallbacks(refreshTask);
        if (billing != null) {
            billing.close();
        }
        executor.shutdownNow();
        dialog.dismiss();
    }

    /**
     * The plans need a signed-in account; a watchdog then closes the dialog once the account
     * changes or the host goes away.
     */
    public final boolean prepare() {
        // Requires a positive user id, a non-empty session token and a live session; on false
        // nothing is scheduled and the caller should not show the dialog.
        if (userId <= 0 || sessionToken.isEmpty() || !isActive()) return false;
        // The watchdog first runs 500 ms later on the main looper.
        mainHandler.postDelayed(new PollRunnable(3, this), 500L);
        return true;
    }

    // True while the dialog is open and the host still shows the same account session.
    public final boolean isActive() {
        // A finishing or destroyed activity can no longer host the dialog or start activities.
        if (closed || activity.isFinishing() || activity.isDestroyed()) return false;
        // Compares the host's current user id and stored session id with those captured in owner,
        // so signing out or switching accounts makes every guarded action stop.
        MainActivity host = (MainActivity) owner.owner;
        return host.currentUserId == owner.index
                && host.settingsStore.getSessionId().equals((String) owner.key);
    }

    public final Button createButton(String text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        return button;
    }

    public final TextView createTextView(String text) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(14f);
        // Padding here is in raw pixels, not dp.
        textView.setPadding(0, 10, 0, 10);
        return textView;
    }

    public final void updatePlans(Map<String, JSONObject> plans, JSONObject subscription) {
        // A subscription whose tier is missing from plans is treated as no current plan, which
        // hides the note and clears currentTier.
        JSONObject current = subscription == null
                ? null
                : plans.get(subscription.optString("tier"));
        currentTier = current == null ? "" : subscription.optString("tier");
        noteText.setVisibility(current == null ? View.GONE : View.VISIBLE);
        if (current == null) {
            noteText.setText("");
        } else {
            noteText.setText("Current plan: "
                    + current.optString("name")
                    + ("billing:google".equals(subscription.optString("source"))
                    ? "\nUpgrades apply unused paid time to the remaining price difference. "
                    + "Your billing date stays the same; the next renewal uses the new plan's monthly price. "
                    + "Google Play confirms the adjustment before payment."
                    : ""));
        }
        for (Button button : planButtons) {
            // Buttons whose tier has no entry in plans keep their old label.
            String tier = tagToTier.get((String) button.getTag());
            JSONObject plan = plans.get(tier);
            if (plan == null) continue;
            // With currentTier "" a button reads "Subscribe to <name>"; with currentTier "pro" a
            // "max" button reads "Upgrade to <name>" and the "pro" button reads "Current plan".
            button.setText(tier.equals(currentTier)
                    ? "Current plan"
                    : (currentTier.isEmpty() ? "Subscribe to " : "Upgrade to ")
                    + plan.optString("name"));
        }
    }

    public final void openUrl(String url) {
        // Inactive dialogs ignore link taps; if no app can handle the link, the failure is shown
        // in the status line instead of crashing.
        if (!isActive()) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            statusText.setText("No browser is available.");
        }
    }

    public final JSONObject postRequest(String endpoint, JSONObject body)
            throws IOException, JSONException {
        URL url = ServerConfig.hostConfig.toUrl(endpoint);
        // Refuses a non-HTTPS endpoint or missing credentials before any connection is opened.
        if (!"https".equals(url.getProtocol())
                || userId <= 0
                || sessionToken.isEmpty()) {
            throw new IllegalStateException();
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connect may take up to 8 s and reading up to 45 s; because redirects are not followed, a
        // 3xx reply fails the 200 check below.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(45000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // The session token, a billing marker and the numeric user id go out as headers so the
        // server can tie the request to this account.
        connection.setRequestProperty("Authorization",
                "Session " + sessionToken);
        connection.setRequestProperty("X-EchoMind-Billing", "1");
        connection.setRequestProperty("X-EchoMind-Billing-Owner",
                Integer.toString(userId));
        connection.setDoOutput(true);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 is treated as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException();
            }
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Responses over 128 KiB are rejected.
                    if (value.size() + count > 128 * 1024) {
                        throw new IllegalStateException();
                    }
                    value.write(buffer, 0, count);
                }
            }
            // getBoolean and getInt throw JSONException if "success" or "user_id" is absent; a
            // reply for a different user is rejected even when it reports success.
            JSONObject result = new JSONObject(value.toString("UTF-8"));
            if (!result.getBoolean("success")
                    || result.getInt("user_id") != userId) {
                throw new IllegalStateException();
            }
            return result;
        } finally {
            // Runs on every path, including the thrown ones, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Turns a status code into the text shown to the user; any unrecognised code falls through to
     * the generic store-not-ready message.
     */
    public static String messageFor(AgentPlansDialog plansDialog, String code) {
        return switch (code) {
            case "verification_retry" -> "Verification is pending. Try Restore purchases; do not buy again.";
            case "canceled" -> "Purchase canceled. Your current plan is unchanged.";
            case "payment_pending" -> "Payment is pending. Your plan updates after approval.";
            case "no_purchases" -> "No current Google Play subscriptions were found.";
            case "manage_existing_subscription" -> "Manage your existing subscription in Google Play.";
            case "purchase_belongs_to_another_account" -> "Sign in to the EchoMind account used for this purchase.";
            case "opening_store" -> "Opening Google Play…";
            case "purchase_verified" -> "Purchase verified. Your plan is synced with EchoMind.";
            case "verifying_purchase" -> "Verifying your purchase…";
            case "restore_pending" -> "Checking existing purchases…";
            case "subscriptions_preparing" -> "Purchases are not available yet.";
            default -> "The store is not ready. Please try again later.";
        };
    }
}
