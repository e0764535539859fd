/*
 * Derives feature flags from a subscription's raw values. Every premium flag requires premium.
 * enabled needs active, remoteAvailable, premiumAll and workspaceUsable all true. forFree builds
 * the all-off case, with limit 0, for a given plan string.
 */
package app.agent.ui;

import java.util.Locale;

import androidx.activity.result.d_2;

public final class Entitlements {
    public final boolean active;
    public final boolean enabled;
    public final int limit;
    public final String plan;
    public final boolean premium;
    public final boolean premiumAll;
    public final boolean premiumCheck;
    public final boolean premiumChat;
    public final boolean premiumRemote;
    public final boolean remoteAvailable;

    public Entitlements(boolean active, String plan, int limit, int devicesUsed, boolean premium, boolean remote, boolean chatScheduled, String remoteStatus, String androidPlan, boolean lifecycleSupported, boolean visualSupported, boolean workspaceUsable) {
        this.active = active;
        d_2.trimOrEmpty(plan);
        // A negative limit is clamped to 0.
        this.limit = Math.max(0, limit);
        Math.max(0, devicesUsed);
        this.premium = premium;
        this.premiumRemote = premium && remote;
        this.premiumChat = premium && chatScheduled;
        // remoteAvailable is true only when premiumRemote holds and the status, after
        // d_2.trimOrEmpty and lowercasing, equals remote. For example, "REMOTE" with premium and
        // remote true gives true; without premium it becomes unavailable.
        String normalized = d_2.trimOrEmpty(remoteStatus).toLowerCase(Locale.ROOT);
        if (!this.premiumRemote || !"remote".equals(normalized)) {
            normalized = "unavailable";
        }
        this.remoteAvailable = "remote".equals(normalized);
        // plan is taken from androidPlan, not from the plan argument.
        this.plan = d_2.trimOrEmpty(androidPlan);
        boolean z = premium && lifecycleSupported;
        this.premiumAll = z;
        this.premiumCheck = z && visualSupported;
        this.enabled = active && this.remoteAvailable && z && workspaceUsable;
    }

    public static Entitlements forFree(String plan) {
        return new Entitlements(false, "free", 0, 0, false, false, false, "unavailable", plan, false, false, false);
    }
}
