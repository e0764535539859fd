package i0;

// Stands in for datatransport's CctTransportBackend (renamed by the app build): a its JSON encoder,
// g the read timeout in ms.
public final class b_2 {

    public final a1.g0_2 a;
    public final int g;

    public b_2(a1.g0_2 a, int g) {
        this.a = a;
        this.g = g;
    }

}
