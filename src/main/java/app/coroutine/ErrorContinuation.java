/*
 * Holds the state of a suspended FlowOps.catchError call, keeping the caught Throwable across the
 * suspension. On resume, invokeSuspend stores the result, sets the sign bit of resultState and
 * calls catchError again with this continuation as its only non-null argument.
 */
package app.coroutine;

import continuations.ContinuationBase;
import coroutines.ContinuationContext;

public final class ErrorContinuation extends ContinuationBase {

    public Throwable error;
    public Object result;
    public int resultState;

    public ErrorContinuation(ContinuationContext continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.resultState |= Integer.MIN_VALUE;
        return FlowOps.catchError(null, null, null, this);
    }

}
