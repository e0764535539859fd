/*
 * Sends short status text to a companion app by broadcasting an intent addressed to that app's
 * package. sendHud checks that the app is installed and cleans and caps each field through
 * truncate. It then records the body and send time in lastText and lastSentMillis, and broadcasts
 * an intent that createIntent stamps with the sender's identity extras.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import art.lazying.echomind.MainActivity;

/**
 * Sends short text to the companion app's HUD as an explicit broadcast.
 * The second constructor uses the same fields as a plain (text, value, time) holder.
 */
public final class CompanionHudSender {
    private static final String TARGET_PACKAGE = "art.lightmind.mobile";
    private static final String ACTION_HUD = TARGET_PACKAGE + ".action.COMPANION_HUD";

    /**
     * Length caps passed to truncate; a cut value ends in an ellipsis that counts toward the cap.
     */
    private static final int TITLE_MAX = 32;
    private static final int BODY_MAX = 180;
    private static final int FOOTER_MAX = 42;
    private static final int STATE_MAX = 24;

    public final Object context;
    public String lastText;
    public long lastSentMillis;

    public CompanionHudSender(MainActivity activity) {
        this.lastText = "";
        // Keeps the application context rather than the activity, so holding this sender does not
        // keep the activity itself referenced.
        this.context = activity.getApplicationContext();
    }

    public static boolean isCompanionInstalled(Context context) {
        try {
            // Any lookup failure, including runtime errors from the package manager, is reported
            // as not installed.
            context.getPackageManager().getPackageInfo(TARGET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            return false;
        }
    }

    public boolean sendHud(String title, String body, String footer, String stateKey) {
        Context context = (Context) this.context;
        if (!isCompanionInstalled(context)) {
            return false;
        }
        String cleanBody = truncate(BODY_MAX, body);
        // A null or whitespace-only body cleans to empty and nothing is sent; title, footer and
        // state may still be empty strings.
        if (cleanBody.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        // These fields are updated before the broadcast and record a send attempt, not a confirmed
        // delivery.
        lastText = cleanBody;
        lastSentMillis = now;
        Intent intent = createIntent(ACTION_HUD)
                .putExtra("lm_title", truncate(TITLE_MAX, title))
                .putExtra("lm_body", cleanBody)
                .putExtra("lm_footer", truncate(FOOTER_MAX, footer))
                .putExtra("lm_state", truncate(STATE_MAX, stateKey));
        context.sendBroadcast(intent);
        return true;
    }

    public Intent createIntent(String action) {
        // setPackage limits delivery to the companion package, and every intent carries the
        // caller's package name in lm_source_package.
        Intent intent = new Intent(action)
                .setPackage(TARGET_PACKAGE)
                .putExtra("lm_source", "EchoMind")
                .putExtra("lm_source_package", ((Context) context).getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Lets the broadcast also reach the companion while it is in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        return intent;
    }

    public static String truncate(int maxLength, String value) {
        // Trims and collapses each whitespace run to one space, and null becomes empty. Example:
        // maxLength 5 with "  hello   world " gives "hello world" (11 chars), cut to "hell" plus
        // the ellipsis, 5 chars. With maxLength 0 the result is the ellipsis alone.
        String clean = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        if (clean.length() <= maxLength) {
            return clean;
        }
        return clean.substring(0, Math.max(0, maxLength - 1)).trim() + "…";
    }

    public CompanionHudSender(String text, String value, long time, int kind) {
        switch (kind) {
            case 1:
                // Sanitizing variant: nulls become empty and the time is never negative.
                this.lastText = text == null ? "" : text;
                this.context = value == null ? "" : value;
                this.lastSentMillis = Math.max(0L, time);
                return;
            default:
                this.lastText = text;
                this.context = value;
                this.lastSentMillis = time;
                return;
        }
    }
}
