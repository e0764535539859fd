/*
 * Wraps a single AtomicReference, which starts out holding null, in a public final field so
 * several callers can share it.
 */
package app.coroutine;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicHolder {
    public final AtomicReference reference;

    public AtomicHolder() {
        this.reference = new AtomicReference(null);
    }

}
