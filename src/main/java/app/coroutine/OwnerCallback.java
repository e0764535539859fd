/*
 * A single-method callback that takes a ValueCallback2 and a continuation and returns an Object.
 */
package app.coroutine;

import continuations.ContinuationBase;

public interface OwnerCallback {

    Object invoke(ValueCallback2 callback, ContinuationBase continuation);

}
