package events;

import app.transport.TransportEvent;

import java.util.Map;

// Stands in for datatransport's EventInternal.Builder (renamed by the app build): name (a), uptime
// (b), payload (c), event time (d), metadata (e) and code (f).
public final class EventRecordBuilder {

    public String a;
    public Long b;
    public k0.l c;
    public Long d;
    public Map e;
    public Integer f;

    public EventRecordBuilder addMetadata(String name, String value) {
        e.put(name, value);
        return this;
    }

    public TransportEvent build() {
        String missing = (a == null ? " transportName" : "") + (c == null ? " encodedPayload" : "")
                + (d == null ? " eventMillis" : "") + (b == null ? " uptimeMillis" : "") + (e == null ? " autoMetadata" : "");
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        }
        return new TransportEvent(a, f, c, d, b, e);
    }

}
