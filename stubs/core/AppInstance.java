package core;

import android.content.Context;

// Stands in for FirebaseApp: the app's context and options, usable until deleted.
public final class AppInstance {

    public final Context context;
    public final AppOptions options;
    public volatile boolean deleted;

    public AppInstance(Context context, AppOptions options) {
        this.context = context;
        this.options = options;
    }

    public void ensureActive() {
        if (deleted) {
            throw new IllegalStateException("FirebaseApp was deleted");
        }
    }

}
