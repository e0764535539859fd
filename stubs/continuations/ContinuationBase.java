package continuations;

import coroutines.ContinuationContext;
import intrinsics.SuspendMarker;

// Stands in for kotlin's ContinuationImpl: runs the state machine step and hands a finished result
// on to the continuation that called it.
public abstract class ContinuationBase implements ContinuationContext {

    public final ContinuationContext completion;

    public ContinuationBase(ContinuationContext completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public void resumeWith(Object result) {
        Object outcome = invokeSuspend(result);
        if (outcome != SuspendMarker.COROUTINE_SUSPENDED && completion != null) {
            completion.resumeWith(outcome);
        }
    }

}
