package app.common;

import android.content.ServiceConnection;

// Stands in for the GMS connection type that ConnectionTracker never tracks (its binding manages
// itself).
public interface GuardedServiceConnection extends ServiceConnection {
}
