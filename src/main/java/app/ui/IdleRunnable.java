/*
 * Runnable whose run only dispatches on mode to one of three empty hooks, so running it changes no
 * state.
 */
package app.ui;

/** Placeholder tasks selected by mode; none of them does any work. */
public final class IdleRunnable implements Runnable {
    public final int mode;

    public IdleRunnable(int mode) {
        this.mode = mode;
    }

    /**
     * Modes 0 and 1 choose the first two hooks; every other value falls through to the third.
     */
    @Override public final void run() {
        switch (mode) {
            case 0:
                onMainQueueIdle();
                break;
            case 1:
                onBackQueueIdle();
                break;
            default:
                onCoresIdle();
                break;
        }
    }

    private void onMainQueueIdle() {
    }

    private void onBackQueueIdle() {
    }

    private void onCoresIdle() {
    }
}
