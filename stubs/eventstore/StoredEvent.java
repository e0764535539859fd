package eventstore;

import app.transport.TransportEvent;

import transport.TransportContext;

// Stands in for datatransport's PersistedEvent (renamed by the app build): an event with its row id.
public final class StoredEvent {

    public final long id;
    public final TransportContext context;
    public final TransportEvent event;

    public StoredEvent(long id, TransportContext context, TransportEvent event) {
        this.id = id;
        this.context = context;
        this.event = event;
    }

}
