/*
 * Holds the state of a suspended call that a FilterParcel runs. It keeps a second FilterParcel and
 * a value besides the source that it resumes. On resume, invokeSuspend stores the result, sets the
 * sign bit of resultState and re-enters source.invoke.
 */
package app.coroutine;

import continuations.ContinuationBase;
import coroutines.ContinuationContext;

public final class SharedFlowContinuation extends ContinuationBase {

    public Object pending;
    public int resultState;

    public Object value;
    public FilterParcel owner;

    public final FilterParcel source;

    public SharedFlowContinuation(FilterParcel source, ContinuationContext continuation) {
        super(continuation);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Unlike the other continuations here, the resumed result goes into pending, not value.
        this.pending = result;
        this.resultState |= Integer.MIN_VALUE;
        return this.source.invoke(null, this);
    }

}
