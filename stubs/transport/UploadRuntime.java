package transport;

import app.executor.TaskRunner;
import app.time.TimeSource;
import app.ui.VersionParcel;

// Stands in for datatransport's TransportRuntime (renamed by the app build): the clocks (a event
// time, b uptime), the scheduler (c), the uploader (d) and the work initializer (e).
public final class UploadRuntime {

    public final TimeSource a;
    public final TimeSource b;
    public final TaskRunner c;
    public final VersionParcel d;
    public final Object e;

    public UploadRuntime(TimeSource a, TimeSource b, TaskRunner c, VersionParcel d, Object e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

}
