package app.transport;

import events.EventRecordBuilder;

import java.util.HashMap;
import java.util.Map;

// Stands in for datatransport's EventInternal (renamed by the app build): transport name (a), code
// (b), payload (c), event time (d), uptime (e) and metadata (f).
public final class TransportEvent {

    public final String a;
    public final Integer b;
    public final k0.l c;
    public final long d;
    public final long e;
    public final Map f;

    public TransportEvent(String a, Integer b, k0.l c, long d, long e, Map f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    public EventRecordBuilder toBuilder() {
        EventRecordBuilder builder = new EventRecordBuilder();
        builder.a = a;
        builder.f = b;
        builder.c = c;
        builder.d = d;
        builder.b = e;
        builder.e = new HashMap<>(f);
        return builder;
    }

}
