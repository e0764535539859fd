/*
 * Holds the state of a suspended call that an ActionClickListener runs, with a pending value and a
 * next listener kept between steps. On resume, invokeSuspend stores the result in value, sets the
 * sign bit of resultState and returns owner.invoke's result.
 */
package app.coroutine;

import continuations.ContinuationBase;
import coroutines.ContinuationContext;

public final class MapContinuation extends ContinuationBase {

    public Object pending;
    public Object value;

    public ActionClickListener next;
    public int resultState;

    public final ActionClickListener owner;

    public MapContinuation(ActionClickListener owner, ContinuationContext continuation) {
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
