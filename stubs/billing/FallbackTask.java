package billing;

// Stands in for Play Billing's fallback step, run when the billing override is unavailable: it
// runs the request it wraps.
public final class FallbackTask implements Runnable {
    public final Runnable request;

    public FallbackTask(Runnable request) {
        this.request = request;
    }

    @Override
    public void run() {
        request.run();
    }
}
