/*
 * Holds the state of a suspended call that a CacheInitializer runs, keeping the next
 * ActionClickListener across the suspension. On resume, invokeSuspend stores the result, sets the
 * sign bit of resultState and hands control back to owner.invoke.
 */
package app.coroutine;

import continuations.ContinuationBase;
import flow.CacheInitializer;

public final class SwitchContinuation extends ContinuationBase {

    public ActionClickListener next;
    public Object value;
    public int resultState;

    public final CacheInitializer owner;

    public SwitchContinuation(CacheInitializer owner, ContinuationBase continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.resultState |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }

}
