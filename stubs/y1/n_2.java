package y1;

// Stands in for Firebase's OptionalProvider (renamed by the app build): a the handler waiting for
// the provider, b the provider, d until one is given.
public final class n_2 {

    public static final Object d = new Object();

    public b2.c a;
    public Object b = d;

}
