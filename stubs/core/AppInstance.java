package core;

import android.content.Context;

// Stands in for FirebaseApp: the app's context and options, usable until deleted, and its data
// collection setting (dataCollection).
public final class AppInstance {

    public final Context context;
    public final AppOptions options;
    public final inject.Supplier dataCollection;
    public volatile boolean deleted;

    public AppInstance(Context context, AppOptions options) {
        this.context = context;
        this.options = options;
        p2.a_2 storage = new p2.a_2(context);
        this.dataCollection = () -> storage;
    }

    public void ensureActive() {
        if (deleted) {
            throw new IllegalStateException("FirebaseApp was deleted");
        }
    }

}
