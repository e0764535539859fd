package app.ui;

public final class DeliveryRunnable implements Runnable {
    public final int mode;
    public final EchoMindRepository2 owner;
    public final SignInState payload;

    public DeliveryRunnable(EchoMindRepository2 owner, SignInState payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    /**
     * Every mode stores the payload label as the last bootstrap summary. owner.owner must be a
     * AccountStore, or the cast throws.
     */
    @Override public final void run() {
        switch (mode) {
            case 0:
                ((AccountStore) owner.owner).setLastBootstrapSummary(payload.label);
                break;
            default:
                ((AccountStore) owner.owner).setLastBootstrapSummary(payload.label);
                break;
        }
    }
}
