package questionPending;

import app.transport.backend.TransportBackend;

// Stands in for datatransport's BackendRegistry (renamed by the app build): the backend of a name.
public interface TaskStore {

    TransportBackend get(String backendName);

}
