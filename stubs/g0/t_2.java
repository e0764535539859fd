package g0;

import app.ui.ResultDispatcher;

import java.util.ArrayList;
import java.util.concurrent.Callable;

// Stands in for Play Billing's purchase query: hands the owned purchases to the listener.
public final class t_2 implements Callable {
    public final c client;
    public final ResultDispatcher listener;

    public t_2(c client, ResultDispatcher listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Object call() {
        listener.postResult(new g_2(client.z ? 0 : -1, ""), new ArrayList<>(c.ownedPurchases));
        return listener;
    }
}
