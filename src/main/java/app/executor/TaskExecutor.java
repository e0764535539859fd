package app.executor;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import androidx.activity.result.d_2;
import asking.TaskRuntime;
import newButton.Scheduler;
import questionPending.TaskStore;
import sendGeneration.TaskConfig;

/**
 * Only stores the five collaborators passed to the constructor; every field is final, so none can
 * be swapped after construction.
 */
public final class TaskExecutor implements TaskRunner {
    /**
     * The logger is named after TaskRuntime, not TaskExecutor, so its output appears under that
     * name.
     */
    public static final Logger logger = Logger.getLogger(TaskRuntime.class.getName());

    public final TaskConfig config;
    public final Scheduler scheduler;
    public final Executor executor;
    public final TaskStore store;
    public final d_2 listener;

    public TaskExecutor(
        Executor executor,
        TaskStore store,
        d_2 listener,
        TaskConfig config,
        Scheduler scheduler
    ) {
        this.executor = executor;
        this.store = store;
        this.listener = listener;
        this.config = config;
        this.scheduler = scheduler;
    }

}
