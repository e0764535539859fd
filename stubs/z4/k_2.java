package z4;

// Stands in for okhttp's web socket streams (renamed by the app build): the connection's source
// and sink, and the exchange they belong to.
public final class k_2 {

    public final j5.s_2 source;
    public final j5.r_2 sink;
    public final Object exchange;

    public k_2(j5.s_2 source, j5.r_2 sink, Object exchange) {
        this.source = source;
        this.sink = sink;
        this.exchange = exchange;
    }

}
