package app.scheduling;

// Stands in for datatransport's SchedulerConfig.Flag (renamed by the app build): a job's conditions.
public enum SchedulingFlag {
    NETWORK_UNMETERED, DEVICE_CHARGING, DEVICE_IDLE
}
