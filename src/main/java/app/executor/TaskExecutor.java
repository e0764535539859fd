/*
 * Gathers what is needed to run tasks: an Executor, a TaskStore, a d_2 listener, an EventStore and
 * an EventStoreGuard. All five are set once in the constructor and are final, so they cannot be
 * swapped later. It implements TaskRunner and shares one logger across instances.
 */
package app.executor;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import androidx.activity.result.d_2;
import app.transport.guard.EventStoreGuard;
import eventstore.EventStore;
import questionPending.TaskStore;
import transport.UploadRuntime;

public final class TaskExecutor implements TaskRunner {
    /**
     * The logger is named after UploadRuntime, not TaskExecutor, so its output appears under that
     * name.
     */
    public static final Logger logger = Logger.getLogger(UploadRuntime.class.getName());

    /**
     * Although named config, this holds the EventStore passed as the fourth constructor argument.
     */
    public final EventStore config;
    public final EventStoreGuard scheduler;
    public final Executor executor;
    public final TaskStore store;
    public final d_2 listener;

    /**
     * The parameter order differs from the field order: executor, store, listener, config, then
     * scheduler. Callers must follow this order because store and config, and listener and
     * scheduler, have different types.
     */
    public TaskExecutor(
        Executor executor,
        TaskStore store,
        d_2 listener,
        EventStore config,
        EventStoreGuard scheduler
    ) {
        this.executor = executor;
        this.store = store;
        this.listener = listener;
        this.config = config;
        this.scheduler = scheduler;
    }

}
