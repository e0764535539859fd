package app.scheduling;

import app.time.TimeSource;

import java.util.Map;

import priority.Priority;

// Stands in for datatransport's SchedulerConfig (renamed by the app build): when an upload job of a
// priority runs.
public final class SchedulerConfig {

    public final TimeSource clock;
    public final Map configs;

    public SchedulerConfig(TimeSource clock, Map configs) {
        this.clock = clock;
        this.configs = configs;
    }

    /** Not before the backend's next allowed call; retries wait twice as long each time, up to the priority's longest delay. */
    public long getScheduleDelay(Priority priority, long nextRequestMillis, int attempt) {
        PriorityConfig config = (PriorityConfig) configs.get(priority);
        long backoff = config.delta << Math.min(20, Math.max(0, attempt - 1));
        return Math.max(nextRequestMillis - clock.currentTime(), Math.min(backoff, config.maxAllowedDelay));
    }

}
