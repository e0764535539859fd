package app.transport.backend;

import app.transport.TransportEvent;

// Stands in for datatransport's TransportBackend (renamed by the app build): adds the backend's own
// metadata to an event before it is stored.
public interface TransportBackend {

    TransportEvent decorate(TransportEvent event);

}
