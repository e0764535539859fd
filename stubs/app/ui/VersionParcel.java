package app.ui;

import android.content.Context;

import androidx.activity.result.d_2;

import app.transport.guard.EventStoreGuard;

import eventstore.DropRecorder;
import eventstore.EventStore;
import eventstore.SqliteEventStore;

import java.util.List;

import transport.TransportContext;

// Stands in for datatransport's Uploader (renamed by the app build): context (title), guard
// (vocabulary), event store, work scheduler (completeMeaning) and drop counts (dropRecorder).
public final class VersionParcel {

    public final Context title;
    public final Object vocabulary;
    public final EventStore eventStore;
    public final d_2 completeMeaning;
    public final DropRecorder dropRecorder;

    public VersionParcel(Context title, Object vocabulary, EventStore eventStore, d_2 completeMeaning, DropRecorder dropRecorder) {
        this.title = title;
        this.vocabulary = vocabulary;
        this.eventStore = eventStore;
        this.completeMeaning = completeMeaning;
        this.dropRecorder = dropRecorder;
    }

    /**
     * Loads the context's waiting events. No backend here sends them, so while any wait the upload
     * is scheduled again for the next attempt.
     */
    public void upload(TransportContext context, int attempt) {
        SqliteEventStore store = (SqliteEventStore) eventStore;
        List events = (List) ((EventStoreGuard) vocabulary).runLocked(() -> store.i(new ActionDispatcher(store, 0, context)));
        if (!events.isEmpty()) {
            completeMeaning.scheduleUpload(context, attempt + 1, true);
        }
    }

}
