package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.common.GuardedServiceConnection;
import app.common.Preconditions;

import app.packages.PackageUtils;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Tracks bound service connections, warns about duplicate bindings and unbinds each tracked
 * connection through the connection it was registered with.
 */
public final class ConnectionTracker {
    /** Retrieve the single instance of this class. */
    public static ConnectionTracker getInstance() {
        // Double-checked locking; the volatile field makes sure other threads see the instance
        // fully constructed.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        ConnectionTracker tracker = instance;
        Preconditions.checkNotNull(tracker);
        return tracker;
    }
    public static final Object lock = new Object();
    public static volatile ConnectionTracker instance;
    /**
     * Maps each registered connection to the connection to unbind with; bind stores each
     * connection as its own value.
     */
    public final ConcurrentHashMap<ServiceConnection, ServiceConnection> connections = new ConcurrentHashMap();
    
    public final void unbind(Context context, ServiceConnection connection) {
        // Guarded or untracked connections are unbound directly and leave the map unchanged.
        if(connection instanceof GuardedServiceConnection || !connections.containsKey(connection)) {
            // Unbinding a connection that is no longer bound throws; these errors are swallowed so
            // repeated unbind calls do nothing.
            try {
                context.unbindService(connection);
            }
            catch(IllegalArgumentException illegalArgumentException) {
                // Do nothing
            }
            catch(IllegalStateException illegalStateException) {
                // Do nothing
            }
            catch(NoSuchElementException noSuchElementException) {
                // Do nothing
            }
        }
        else {
            try {
                // The stored connection is unbound, not the caller's, in case the two differ.
                ServiceConnection bound = connections.get(connection);
                try {
                    context.unbindService(bound);
                }
                catch(IllegalArgumentException illegalArgumentException) {
                    // Do nothing
                }
                catch(IllegalStateException illegalStateException) {
                    // Do nothing
                }
                catch(NoSuchElementException noSuchElementException) {
                    // Do nothing
                }
            }
            finally {
                // The entry is removed in finally, so it is dropped even when unbindService throws
                // something not caught above.
                connections.remove(connection);
            }
        }
    }
    
    /**
     * Binds a connection and registers it with this tracker.
     *
     * @param context the context to bind from
     * @param localClassName a name included in the duplicate-binding warning
     * @param intent an intent defining a service to bind to
     * @param connection a connection to bind to that service
     * @param bindFlags flags to specify how the binding should happen
     * @param executor the executor to run calls back on
     * @return true if binding succeeded; false otherwise
     */
    public final boolean bind(
            Context context,
            String localClassName,
            Intent intent,
            ServiceConnection connection,
            int bindFlags,
            Executor executor) {
        
        // Only explicit intents get the stopped-package check; implicit ones go straight to
        // binding.
        ComponentName component = intent.getComponent();
        if(component != null) {
            String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            
            stoppedCheck: {
                ApplicationInfo info;
                try {
                    info = PackageUtils.forContext(context).context.getPackageManager().getApplicationInfo(packageName, 0);
                }
                catch(PackageManager.NameNotFoundException e) {
                    // An unknown package skips the check and binding is still attempted.
                    break stoppedCheck;
                }
                
                int flags = info.flags;
                // 2097152 is ApplicationInfo.FLAG_STOPPED
                if((flags & 2097152) != 0) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    // Returns before anything is registered, so a stopped package leaves no map
                    // entry behind.
                    return false;
                }
            }
        }
        boolean bound;
        // Guarded connections are never tracked, matching unbind, which always unbinds them
        // directly.
        if(!(connection instanceof GuardedServiceConnection)) {
            ConcurrentHashMap<ServiceConnection, ServiceConnection> tracked = connections;
            // putIfAbsent registers atomically; the warning fires only when an equal but distinct
            // connection is already present.
            ServiceConnection existing = tracked.putIfAbsent(connection, connection);
            if(existing != null && connection != existing) {
                String message = String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", connection, localClassName, intent.getAction());
                Log.w("ConnectionTracker", message);
            }
            
            if(executor == null) {
                executor = null;
            }
            
            try {
                // The executor overload of bindService exists only from API 29; older devices, or
                // a null executor, use the main-thread callback form.
                if(Build.VERSION.SDK_INT >= 29 && executor != null) {
                    bound = context.bindService(intent, bindFlags, executor, connection);
                }
                else {
                    bound = context.bindService(intent, connection, bindFlags);
                }
            }
            catch(Throwable e) {
                tracked.remove(connection, connection);
                throw e;
            }
            // A refused binding is unregistered too, so unbind later will not try to unbind it
            // through the map.
            if(!bound) {
                tracked.remove(connection, connection);
                return false;
            }
        }
        else {
            if(executor == null) {
                executor = null;
            }
            
            if(Build.VERSION.SDK_INT >= 29 && executor != null) {
                bound = context.bindService(intent, bindFlags, executor, connection);
            }
            else {
                bound = context.bindService(intent, connection, bindFlags);
            }
        }
        
        return bound;
    }
}
