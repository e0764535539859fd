/*
 * Loads the billing account on a worker thread and reports back on the main thread, with one class
 * filling both roles depending on mode. Mode 0 sends the account request and posts the parsed
 * result to screen.mainHandler inside a LocationParcel. If the request throws, it posts a mode-1
 * copy of itself instead. That copy shows a fallback status line, but only while the screen is
 * still active.
 */
package app.ui;

import android.os.Handler;

import org.json.JSONObject;

public final class BillingAccountLoader implements Runnable {
    public final int mode;
    public final AgentPlansDialog screen;

    public BillingAccountLoader(AgentPlansDialog screen, int mode) {
        this.mode = mode;
        this.screen = screen;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AgentPlansDialog screen = this.screen;
                Handler handler = screen.mainHandler;
                try {
                    // Any exception from postRequest, whether from the network or from parsing,
                    // lands in the catch below, so the caller always gets a reply posted to the
                    // main thread.
                    handler.post(new LocationParcel(screen, 24, screen.postRequest("/api/billing/account", new JSONObject())));
                    return;
                } catch (Exception e) {
                    // The fallback runs as a mode-1 instance, so the text change below happens on
                    // the handler's thread and not on the worker.
                    handler.post(new BillingAccountLoader(screen, 1));
                    return;
                }
            }
            default: {
                AgentPlansDialog screen = this.screen;
                if (screen.isActive()) {
                    screen.statusText.setText("Subscriptions are being prepared. Your current access is unchanged.");
                    return;
                }
                return;
            }
        }
    }
}
