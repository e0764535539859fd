package app.scheduling;

import java.util.Set;

// Stands in for datatransport's SchedulerConfig.ConfigValue (renamed by the app build): first
// retry delay, longest delay and job conditions of one priority.
public final class PriorityConfig {

    public final long delta;
    public final long maxAllowedDelay;
    public final Set flags;

    public PriorityConfig(long delta, long maxAllowedDelay, Set flags) {
        this.delta = delta;
        this.maxAllowedDelay = maxAllowedDelay;
        this.flags = flags;
    }

}
