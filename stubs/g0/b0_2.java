package g0;

import android.content.Context;

import app.agent.http.AgentApiClient;
import app.ui.ActionDispatcher;

// Stands in for Play Billing's client variant that supports pending purchases; it answers as c.
public final class b0_2 extends c {
    public b0_2(AgentApiClient pending, Context context, ActionDispatcher listener, b_2 builder) {
        super(pending, context, listener, builder);
    }

    public b0_2(AgentApiClient pending, Context context, b_2 builder) {
        super(pending, context, builder);
    }
}
