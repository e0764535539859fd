/*
 * Holds the state of a suspended call that a NodeParcel runs, keeping a SyncParcel collector
 * across the suspension. On resume, invokeSuspend records the result, sets the sign bit of
 * resultState and returns whatever owner.invoke returns for this continuation.
 */
package app.coroutine;

import continuations.ContinuationBase;
import flow.NodeParcel;
import internal.SyncParcel;

public final class ContinuationWithOwner extends ContinuationBase {

    public SyncParcel collector;
    public Object result;

    public int resultState;

    public final NodeParcel owner;

    public ContinuationWithOwner(NodeParcel owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.resultState |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }

}
