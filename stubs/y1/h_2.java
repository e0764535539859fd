package y1;

// Stands in for Firebase's Dependency (renamed by the app build): a the key, b the type (2 a set),
// c the injection (0 direct, 2 deferred, else a provider).
public final class h_2 {

    public final p_2 a;
    public final int b;
    public final int c;

    public h_2(p_2 a, int b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

}
