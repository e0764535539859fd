package tasks;

import java.util.ArrayList;
import java.util.concurrent.Executor;

// Stands in for GMS Tasks' Task: a result or an exception that arrives once; the steps added to it
// run on their executors when it does.
public final class ApiResult {

    private boolean done;
    private Object result;
    private Exception exception;
    private final ArrayList<Runnable> waiting = new ArrayList<>();

    /** Completes with value or error; false when already complete. */
    public boolean complete(Object value, Exception error) {
        ArrayList<Runnable> steps;
        synchronized (this) {
            if (done) {
                return false;
            }
            done = true;
            result = value;
            exception = error;
            notifyAll();
            steps = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable step : steps) {
            step.run();
        }
        return true;
    }

    /** Waits up to millis for completion; true when complete. */
    public synchronized boolean awaitDone(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; !done && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
        return done;
    }

    public synchronized boolean isComplete() {
        return done;
    }

    public synchronized boolean isSuccessful() {
        return done && exception == null;
    }

    public synchronized Object getResult() {
        if (!done) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /** Runs listener on executor once this task completes. */
    public ApiResult addListener(Executor executor, CompletionListener listener) {
        whenDone(executor, () -> listener.handleTokenResult(this));
        return this;
    }

    /** Runs listener on executor with the result once this task succeeds. */
    public ApiResult addOnSuccessListener(Executor executor, localeConfig.DataListener listener) {
        whenDone(executor, () -> {
            if (isSuccessful()) {
                listener.onResult(result);
            }
        });
        return this;
    }

    /** A task with what step makes of this one. */
    public ApiResult continueWith(Executor executor, ResultValidator step) {
        ApiResult next = new ApiResult();
        whenDone(executor, () -> {
            try {
                next.complete(step.handleResult(this), null);
            } catch (Exception e) {
                next.complete(null, e);
            }
        });
        return next;
    }

    /** A task with the outcome of the task step makes of this one; a failure skips step. */
    public ApiResult continueOnSuccess(Executor executor, ResultValidator step) {
        ApiResult next = new ApiResult();
        whenDone(executor, () -> {
            if (!isSuccessful()) {
                next.complete(null, exception);
                return;
            }
            try {
                ApiResult then = (ApiResult) step.handleResult(this);
                then.whenDone(Runnable::run, () -> next.complete(then.result, then.exception));
            } catch (Exception e) {
                next.complete(null, e);
            }
        });
        return next;
    }

    private void whenDone(Executor executor, Runnable step) {
        Runnable onExecutor = () -> executor.execute(step);
        synchronized (this) {
            if (!done) {
                waiting.add(onExecutor);
                return;
            }
        }
        onExecutor.run();
    }

}
