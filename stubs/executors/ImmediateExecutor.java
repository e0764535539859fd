package executors;

import java.util.concurrent.Executor;

// Stands in for GMS's direct executor: runs each task on the calling thread.
public final class ImmediateExecutor implements Executor {

    @Override
    public void execute(Runnable task) {
        task.run();
    }

}
