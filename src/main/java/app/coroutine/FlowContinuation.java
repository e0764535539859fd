/*
 * Holds the state of a suspended FlowOps.emitAll call: a BufferHolder, a flag, a collector and a
 * shared StateHolder. On resume, invokeSuspend stores the result, sets the sign bit of resultState
 * and calls emitAll again with nulls, false and this continuation, returning its result.
 */
package app.coroutine;

import channels.BufferHolder;
import channels.StateHolder;
import continuations.ContinuationBase;
import coroutines.ContinuationContext;

public final class FlowContinuation extends ContinuationBase {

    public BufferHolder mutex;
    public boolean flag;

    public Object value;
    public int resultState;

    public ValueCallback2 collector;
    public StateHolder sharedState;

    public FlowContinuation(ContinuationContext continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.resultState |= Integer.MIN_VALUE;
        return FlowOps.emitAll(null, null, false, this);
    }

}
