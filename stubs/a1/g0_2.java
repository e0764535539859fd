package a1;

// Stands in for a holder the app build shares between roles: d the future a completer resolves (i
// fails it), or the JSON encoder configuration of the CCT backend.
public final class g0_2 {

    public Object d;

    public void i(Throwable error) {
        h.g_2 future = (h.g_2) d;
        if (h.g_2.h_3.c(future, null, new h.g_2.Failure(error))) {
            h.g_2.d(future);
        }
    }

}
