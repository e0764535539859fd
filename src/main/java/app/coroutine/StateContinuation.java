/*
 * Holds the state of a suspended call that a CacheInitializer runs. It keeps a callback, a second
 * CacheInitializer and a SyncParcel collector. On resume, invokeSuspend stores the result in
 * value, sets the sign bit of resultState and returns owner.invoke's result for this continuation.
 */
package app.coroutine;

import continuations.ContinuationBase;
import flow.CacheInitializer;
import internal.SyncParcel;

public final class StateContinuation extends ContinuationBase {

    public ValueCallback2 callback;
    public CacheInitializer state;

    public Object value;
    public int resultState;

    public SyncParcel collector;

    public final CacheInitializer owner;

    public StateContinuation(CacheInitializer owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.resultState |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }

}
