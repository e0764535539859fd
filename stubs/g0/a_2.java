package g0;

// Stands in for Play Billing's AccountIdentifiers: the obfuscated account id (b) a purchase was
// made for.
public final class a_2 {
    public final int kind;
    public final String b;

    public a_2(int kind, String b) {
        this.kind = kind;
        this.b = b;
    }
}
