package b2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.transport.callback.ScheduleCallback;

import eventstore.DatabaseFunction;
import eventstore.SqliteEventStore;

import java.util.ArrayList;

import priority.PriorityMapping;
import transport.TransportContext;

// Stands in for small library callbacks the app build merged by kind: 9 the schedule callback of a
// sent event, 13 Firebase Messaging's auto-init event handler, 16 the event store query of the
// contexts that still have events.
public final class c implements ScheduleCallback, DatabaseFunction {

    public final int kind;

    public c(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object input) {
        Cursor cursor = ((SQLiteDatabase) input).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
        return SqliteEventStore.v(cursor, rows -> {
            ArrayList<TransportContext> contexts = new ArrayList<>();
            while (cursor.moveToNext()) {
                String extras = cursor.getString(3);
                contexts.add(new TransportContext(cursor.getString(1), extras == null ? null : Base64.decode(extras, 0), PriorityMapping.toPriority(cursor.getInt(2))));
            }
            return contexts;
        });
    }

}
