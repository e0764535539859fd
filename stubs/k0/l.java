package k0;

// Stands in for datatransport's EncodedPayload (renamed by the app build): an event's bytes (b) in
// an encoding (a).
public final class l {

    public final h0.c a;
    public final byte[] b;

    public l(h0.c a, byte[] b) {
        this.a = a;
        this.b = b;
    }

}
