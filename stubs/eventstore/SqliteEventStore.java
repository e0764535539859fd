package eventstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.time.TimeSource;
import app.transport.guard.EventStoreGuard;
import app.ui.TaskWrapper;

import inject.Supplier;

import java.util.ArrayList;
import java.util.Iterator;

import logging.DropReason;
import priority.PriorityMapping;
import sync.SyncBlock;
import transport.TransportContext;

// Stands in for datatransport's SQLiteEventStore (renamed by the app build): events, their
// contexts and the dropped-event counts in one SQLite database. Reading and writing rows is done
// by TaskWrapper kinds 7-9, as the app build left it.
public final class SqliteEventStore implements EventStore, DropRecorder, EventStoreGuard {

    public static final h0.c h = new h0.c("proto");

    public final SQLiteDatabase database;
    public final TimeSource d;
    public final StoreConfig config;
    public final Supplier g;

    public SqliteEventStore(SQLiteDatabase database, TimeSource d, StoreConfig config, Supplier g) {
        this.database = database;
        this.d = d;
        this.config = config;
        this.g = g;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /** Runs work on the database in one transaction. */
    public Object i(DatabaseFunction work) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            Object result = work.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Object runLocked(SyncBlock section) {
        return i(db -> section.applyChanges());
    }

    /** Reads the cursor with work, then closes it. */
    public static Object v(Cursor cursor, DatabaseFunction work) {
        try {
            return work.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    /** The row id of the context, or null when it has none. */
    public static Long c(SQLiteDatabase db, TransportContext context) {
        StringBuilder where = new StringBuilder("backend_name = ? and priority = ?");
        ArrayList<String> args = new ArrayList<>();
        args.add(context.backendName);
        args.add(String.valueOf(PriorityMapping.toValue(context.priority)));
        if (context.extras != null) {
            where.append(" and extras = ?");
            args.add(Base64.encodeToString(context.extras, 0));
        } else {
            where.append(" and extras is null");
        }
        Cursor cursor = db.query("transport_contexts", new String[]{"_id"}, where.toString(), args.toArray(new String[0]), null, null, null);
        return (Long) v(cursor, input -> cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : null);
    }

    /** Up to max events stored for the context, oldest first. */
    public ArrayList loadEvents(SQLiteDatabase db, TransportContext context, int max) {
        ArrayList events = new ArrayList();
        Long contextId = c(db, context);
        if (contextId != null) {
            Cursor cursor = db.query("events", new String[]{"_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload", "code", "inline"},
                    "context_id = ?", new String[]{contextId.toString()}, null, null, null, String.valueOf(max));
            v(cursor, new TaskWrapper(this, events, context, 8));
        }
        return events;
    }

    /** Adds count to the dropped events of logSource for reason. */
    public void recordDrop(long count, DropReason reason, String logSource) {
        i(input -> {
            SQLiteDatabase db = (SQLiteDatabase) input;
            String[] key = {logSource, String.valueOf(reason.code)};
            boolean known = (Boolean) v(db.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", key), cursor -> ((Cursor) cursor).getCount() > 0);
            if (known) {
                db.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?", new Object[]{count, logSource, reason.code});
            } else {
                ContentValues values = new ContentValues();
                values.put("log_source", logSource);
                values.put("reason", reason.code);
                values.put("events_dropped_count", count);
                db.insert("log_event_dropped", null, values);
            }
            return null;
        });
    }

    /** The ids as an SQL list, for example "(1,2)". */
    public static String toIdList(Iterable events) {
        StringBuilder ids = new StringBuilder("(");
        for (Iterator it = events.iterator(); it.hasNext();) {
            ids.append(((StoredEvent) it.next()).id);
            if (it.hasNext()) {
                ids.append(',');
            }
        }
        return ids.append(')').toString();
    }

}
