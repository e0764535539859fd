package app.coroutine;

import coroutines.ContinuationContext;

// Stands in for the kotlinx-coroutines flow operators (catch, emitAll, Mutex.withLock) that the
// app build folded into statics. They are only re-entered on resumption, where each step finishes
// with the value its continuation was resumed with.
public final class FlowOps {

    public static Object catchError(Object flow, Object collector, Object action, ContinuationContext continuation) {
        return ((ErrorContinuation) continuation).result;
    }

    public static Object emitAll(Object collector, Object channel, boolean consume, ContinuationContext continuation) {
        return ((FlowContinuation) continuation).value;
    }

    public static Object runLocked(Object owner, ContinuationContext continuation) {
        return ((LockContinuation) continuation).value;
    }

}
