/*
 * A single-method callback that receives a value and a continuation and returns an Object.
 */
package app.coroutine;

import coroutines.ContinuationContext;

public interface ValueCallback2 {

    Object invoke(Object value, ContinuationContext continuation);

}
