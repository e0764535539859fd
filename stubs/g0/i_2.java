package g0;

// Stands in for Play Billing's PricingPhase: formatted price (a), price in micros (b), currency
// (c), ISO 8601 billing period (d) and recurrence mode (e).
public final class i_2 {
    public final String a;
    public final long b;
    public final String c;
    public final String d;
    public final int e;

    public i_2(String a, long b, String c, String d, int e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }
}
