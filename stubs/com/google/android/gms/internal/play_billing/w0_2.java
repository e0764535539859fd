/*
 * Along with the timeout, run hands the listener the empty purchase list.
 */
package com.google.android.gms.internal.play_billing;

import app.ui.ResultDispatcher;

// Stands in for Play Billing's request timeout: the listener hears SERVICE_TIMEOUT (-3).
public final class w0_2 implements Runnable {
    public final g0.c client;
    public final int kind;
    public final ResultDispatcher listener;

    public w0_2(g0.c client, int kind, ResultDispatcher listener) {
        this.client = client;
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.postResult(new g0.g_2(-3, "Billing request timed out."), y_2.g);
    }
}
