/*
 * Thread factory that gives every thread the same fixed name, so those threads are easy to spot in
 * thread dumps.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

public final class RewardFeedbackThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "EchoMind-RewardFeedback");
    }
}
