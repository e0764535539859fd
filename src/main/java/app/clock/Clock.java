package app.clock;

/**
 * Tags the outbox a repository was built for (its kind); it holds no other state.
 */
public final class Clock {
    public final int kind;

    public Clock(int kind) {
        this.kind = kind;
    }
}
