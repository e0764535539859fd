/*
 * Holds the state of a suspended call that a ResumeHandler runs. The fields keep values across a
 * suspension. On resume, invokeSuspend stores the result, flags resultState and passes control
 * back to owner.invoke, which returns that call's result.
 */
package app.coroutine;

import continuations.ContinuationBase;

public final class ChannelContinuation extends ContinuationBase {

    public Object pending;
    public Object value;

    public ValueCallback2 callback;
    public int resultState;

    public final ResumeHandler owner;

    public ChannelContinuation(ResumeHandler owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // OR with Integer.MIN_VALUE sets only the sign bit, so the lower bits of resultState are
        // kept.
        this.resultState |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }

}
