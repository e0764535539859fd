/*
 * Holds the state of a suspended FlowOps.runLocked call, keeping a ChannelState and a ChannelRef
 * across the suspension. On resume, invokeSuspend stores the result, sets the sign bit of
 * resultState and returns what runLocked gives when it is re-entered with this continuation.
 */
package app.coroutine;

import continuations.ContinuationBase;
import coroutines.ContinuationContext;
import locks.ChannelState;
import refs.ChannelRef;

public final class LockContinuation extends ContinuationBase {

    public ChannelState lock;
    public int resultState;

    public ChannelRef owner;
    public Object value;

    public LockContinuation(ContinuationContext continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.resultState |= Integer.MIN_VALUE;
        return FlowOps.runLocked(null, this);
    }

}
