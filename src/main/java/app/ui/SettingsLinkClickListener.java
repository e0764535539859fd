/*
 * Click handler for the plans dialog's buttons. The mode chooses between restoring purchases,
 * opening the store's subscription management page, and opening the privacy or terms page on the
 * configured host.
 */
package app.ui;

import android.view.View;

import java.net.MalformedURLException;

public final class SettingsLinkClickListener implements View.OnClickListener {
    public final int mode;
    public final AgentPlansDialog host;

    public SettingsLinkClickListener(AgentPlansDialog host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override public final void onClick(View it) {
        switch (mode) {
            case 0:
                onRestore(it);
                break;
            case 1:
                onManage(it);
                break;
            case 2:
                onPrivacy(it);
                break;
            default:
                onTerms(it);
                break;
        }
    }

    private void onRestore(View it) {
        AgentPlansDialog self = host;
        // Restore runs only while the dialog is active and a billing client exists; otherwise the
        // click does nothing.
        if (self.isActive()) {
            PurchaseFlow purchases = self.billing;
            if (purchases != null) {
                purchases.restorePurchases();
            }
        }
    }

    private void onManage(View it) {
        host.openUrl("https://play.google.com/store/account/subscriptions");
    }

    private void onPrivacy(View it) {
        AgentPlansDialog self = host;
        try {
            // toUrl resolves the path against the configured host; if it throws
            // MalformedURLException, the dialog shows a fallback status instead of opening
            // anything.
            self.openUrl(ServerConfig.hostConfig.toUrl("/privacy").toString());
        } catch (MalformedURLException ignored) {
            self.statusText.setText("The policy link is unavailable.");
        }
    }

    private void onTerms(View it) {
        AgentPlansDialog self = host;
        try {
            // On failure this shows the same fallback text as the privacy link.
            self.openUrl(ServerConfig.hostConfig.toUrl("/terms").toString());
        } catch (MalformedURLException ignored) {
            self.statusText.setText("The policy link is unavailable.");
        }
    }
}
