package g0;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.agent.http.AgentApiClient;
import app.callback.OutboxListener;
import app.ui.ActionDispatcher;
import app.ui.DelegatingWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

// Stands in for Play Billing's BillingClient: a local store that answers unpaid. It knows the
// products in storeProducts and the purchases in ownedPurchases (both empty unless a test fills
// them), and every purchase flow ends with purchaseResponse (1, canceled, unless a test sets it).
public class c {
    public static final Map<String, k_2> storeProducts = new ConcurrentHashMap<>();
    public static final List<m_2> ownedPurchases = new CopyOnWriteArrayList<>();
    public static volatile int purchaseResponse = 1;
    public final Handler e = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final ActionDispatcher listener;
    public boolean z;

    public c(AgentApiClient pending, Context context, ActionDispatcher listener, b_2 builder) {
        this.listener = listener;
    }

    public c(AgentApiClient pending, Context context, b_2 builder) {
        this(pending, context, null, builder);
    }

    /** Connects; the state listener hears OK on the main thread. */
    public void d(OutboxListener state) {
        z = true;
        e.post(() -> state.onResult(new g_2(0, "")));
    }

    public boolean B() {
        return z;
    }

    /** Ends the connection. */
    public void a() {
        z = false;
        worker.shutdownNow();
    }

    public ExecutorService e() {
        return worker;
    }

    /** The answer when a request could not be queued. */
    public g_2 i() {
        return new g_2(z ? 6 : -1, z ? "Billing request could not be queued." : "Billing service disconnected.");
    }

    public void q(int event, int operation, g_2 result) {
        Log.w("BillingClient", "Billing event " + event + " for operation " + operation + " ended with " + result.a);
    }

    /** Runs task on executor; onTimeout runs on handler if it is not done in time. */
    public static Future f(Callable task, long timeoutMs, Runnable onTimeout, Handler handler, ExecutorService executor) {
        try {
            Future future = executor.submit(task);
            handler.postDelayed(() -> {
                if (!future.isDone() && future.cancel(true)) onTimeout.run();
            }, timeoutMs);
            return future;
        } catch (RejectedExecutionException stopped) {
            return null;
        }
    }

    /** Opens the purchase flow; its outcome reaches the purchases listener. */
    public g_2 b(Activity activity, d_2 flow) {
        if (!z) return i();
        int response = purchaseResponse;
        if (listener != null) e.post(() -> listener.postResult(new g_2(response, ""), response == 0 ? new ArrayList<>(ownedPurchases) : null));
        return new g_2(0, "");
    }

    /** Looks up subscriptions in the store; unknown ids are left out. */
    public void c(n_2 params, DelegatingWorker callback) {
        ArrayList<k_2> found = new ArrayList<>();
        for (Object product : params.a) {
            k_2 details = storeProducts.get(((o_2) product).a);
            if (details != null) found.add(details);
        }
        g_2 result = new g_2(z ? 0 : -1, "");
        e.post(() -> callback.d(result, new s2.c(found)));
    }
}
