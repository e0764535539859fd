/*
 * Holds the state of a suspended call that a CollectSource runs, including an AtomicHolder, a
 * CollectScope and a collector. On resume, invokeSuspend stores the result, flags resultState and
 * re-enters owner.invoke.
 */
package app.coroutine;

import continuations.ContinuationBase;
import intrinsics.SuspendMarker;
import jobs.CollectScope;

public final class CollectContinuation extends ContinuationBase {

    public Object value;
    public Object result;

    public ValueCallback2 callback;
    public int resultState;

    public AtomicHolder state;

    public CollectScope scope;
    public CollectSource collector;

    public final CollectSource owner;

    public CollectContinuation(CollectSource owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.resultState |= Integer.MIN_VALUE;
        // The value that owner.invoke returns is discarded here.
        this.owner.invoke(null, this);
        // Callers of invokeSuspend always get the suspended marker, whatever the owner did.
        return SuspendMarker.COROUTINE_SUSPENDED;
    }

}
