// Stands in for kotlin.Pair (renamed): c first, d second.
package t3;

public final class c {
    public final Object c;
    public final Object d;

    public c(Object c, Object d) {
        this.c = c;
        this.d = d;
    }
}
