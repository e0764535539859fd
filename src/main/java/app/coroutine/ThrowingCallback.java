/*
 * A ValueCallback2 that ignores its value and continuation and rethrows the Throwable it was built
 * with on every call. The generic cast lets checked exceptions escape invoke without being
 * declared or wrapped.
 */
package app.coroutine;

import coroutines.ContinuationContext;

public final class ThrowingCallback implements ValueCallback2 {

    public final Throwable throwable;

    public ThrowingCallback(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public final Object invoke(Object value, ContinuationContext continuation) {
        // sneakyThrow never returns normally; the outer throw only gives this non-void method a
        // way to end that Java accepts.
        throw ThrowingCallback.<RuntimeException>sneakyThrow(this.throwable);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no ClassCastException occurs and the original
        // throwable propagates unchanged.
        throw (T) thrown;
    }

}
