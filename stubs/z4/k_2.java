package z4;

import okio.BufferedSink;
import okio.BufferedSource;

// Stands in for okhttp's web socket streams (renamed by the app build): the connection's source
// and sink, and the exchange they belong to.
public final class k_2 {

    public final BufferedSource source;
    public final BufferedSink sink;
    public final Object exchange;

    public k_2(BufferedSource source, BufferedSink sink, Object exchange) {
        this.source = source;
        this.sink = sink;
        this.exchange = exchange;
    }

}
