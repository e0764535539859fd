package app.executor;

import android.util.Log;

import java.util.concurrent.Executor;

// Stands in for Firebase's SafeLoggingExecutor: runs each task on the delegate and logs what the
// task throws instead of letting it end the thread.
public final class SafeLoggingExecutor implements Executor {

    public final int kind;
    public final Executor delegate;

    public SafeLoggingExecutor(int kind, Executor delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable task) {
        delegate.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Log.e("Executor", "Background execution failure.", e);
            }
        });
    }

}
