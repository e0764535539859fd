package app.core;

/** A bound on how much work may run at once: the number of permits it was made with. */
public final class Limiter {
    public final int permits;

    public Limiter(int permits) {
        this.permits = Math.max(1, permits);
    }
}
