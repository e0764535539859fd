package work;

// Stands in for a library work item (renamed by the app build) that c kind 3 runs.
public interface ScheduledWork {

    void perform();

}
