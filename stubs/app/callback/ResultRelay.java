package app.callback;

// Stands in for Play Billing's result relay: the holder whose listener hears a response code and
// its payload.
public final class ResultRelay {
    public Listener listener;

    public interface Listener {
        void onResult(int code, Object payload);
    }
}
