package app.ui;

public final class TimerState {
    public boolean expired;
    public long endTime;
    public long startTime;
    public long duration;

    /**
     * True when the timer has expired or has an end timestamp set.
     */
    public final boolean isActive() {
        // An endTime of 0 counts as set. Only a negative value reads as unset.
        return this.expired || this.endTime >= 0;
    }
}
