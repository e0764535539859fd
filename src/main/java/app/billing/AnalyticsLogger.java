package app.billing;

import android.widget.Button;

import app.ui.AgentPlansDialog;

import java.util.Map;

/**
 * The plans dialog's record of a purchase flow: the catalog it shows (tier ranks, product tiers,
 * plans by tier, base plans) and each step the flow reports, shown as the dialog's status.
 */
public final class AnalyticsLogger {
    public final AgentPlansDialog dialog;
    public final Map ranks;
    public final Map tiers;
    public final Map plans;
    public final Map basePlans;
    public final boolean purchasesEnabled;

    public AnalyticsLogger(AgentPlansDialog dialog, Map ranks, Map tiers, Map plans, Map basePlans, boolean purchasesEnabled) {
        this.dialog = dialog;
        this.ranks = ranks;
        this.tiers = tiers;
        this.plans = plans;
        this.basePlans = basePlans;
        this.purchasesEnabled = purchasesEnabled;
    }

    /**
     * The code is kept as the dialog's pending message, so a later redraw of the plan rows shows
     * it again. Each step may change what can be bought (a restore answered, a verification started
     * or ended), so every plan button follows canReplaceSubscription again.
     */
    public final void log(String code) {
        dialog.pendingTier = code;
        if (dialog.isActive()) dialog.statusText.setText(AgentPlansDialog.messageFor(dialog, code));
        for (Button button : dialog.planButtons) button.setEnabled(purchasesEnabled && dialog.billing.canReplaceSubscription((String) button.getTag()));
    }
}
