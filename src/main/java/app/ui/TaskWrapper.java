/*
 * Implements several callback interfaces in one class: JSON request-body building, a request-kind
 * choice, event-store database work, window-inset layout and a hand-off to the UI thread. For
 * event storage, applyChanges builds a type-7 wrapper around the store, event and context, passes
 * it to eventstore.i and casts the result to Long, then asks the scheduler's listener to schedule
 * an upload. In apply, type 7 inserts an event, type 8 reads events into a caller-supplied list,
 * and any other type builds dropped-event and storage metrics.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.agent.ui.IndexCallback;
import app.agent.ui.RequestsPanel;
import app.executor.TaskExecutor;
import app.transport.TransportEvent;

import eventstore.DatabaseFunction;
import eventstore.SqliteEventStore;
import eventstore.StoreConfig;
import eventstore.StoredEvent;

import events.EventRecordBuilder;

import logging.DropReason;
import logging.Logging;

import priority.Priority;
import priority.PriorityMapping;

import sync.SyncBlock;

import transport.TransportContext;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds three untyped arguments for several callbacks; `type` decides how accept, apply and
 * clear cast them. onResult, e and c ignore `type` and always read the same slot layout, so
 * each instance must be built with the shapes the callback in use expects, or a cast throws
 * ClassCastException.
 */
public final class TaskWrapper implements JsonConsumer, CacheClearer, o.g_2, IndexCallback, SyncBlock, DatabaseFunction {
    public final int type;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    /**
     * Slots are stored exactly as given, so the caller must order them for the branch that type
     * selects. In apply, arg1 is always cast to SqliteEventStore.
     */
    public TaskWrapper(Object arg1, Object arg2, Object arg3, int type) {
        this.type = type;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    //type 1
    public TaskWrapper(AiMessageRef messageData, String enhancementType, String voiceModel) {
        // Puts the enhancement type in arg1, the voice model in arg2 and the message in arg3, the
        // order that accept's default branch reads.
        this.type = 1;
        arg1 = enhancementType;
        arg2 = voiceModel;
        arg3 = messageData;
    }
    //type 2
    public TaskWrapper(MainActivity activity, StampedText invitation, String pdfId){
        // Stores pdfId, activity and invitation in that slot order, which clear's type-2 branch
        // expects.
        this.type = 2;
        arg1 = pdfId;
        arg2 = activity;
        arg3 = invitation;
    }

    @Override
    public void accept(JSONObject obj) throws JSONException {
        switch (type) {
            // Type 0 nests the three password fields under a data object. Every other type,
            // including 1, writes message id, enhancement type and voice model at the top level of
            // obj.
            case 0: {
                String oldPassword = (String) arg1;
                String newPassword = (String) arg2;
                String confirmPassword = (String) arg3;
                JSONObject body = new JSONObject();
                int a = MainActivity.INK_COLOR;
                body.put("current_password", oldPassword);
                body.put("new_password", newPassword);
                body.put("confirm_password", confirmPassword);
                obj.put("data", body);
                break;
            }
            default: {
                AiMessageRef messageData = (AiMessageRef) arg3;
                String enhancementType = (String) arg1;
                String voiceModel = (String) arg2;
                int a = MainActivity.INK_COLOR;
                obj.put("message_id", messageData.serverId);
                obj.put("enhancement_type", enhancementType);
                obj.put("voice_model", voiceModel);
            }
        }
    }

    @Override
    public void onSelected(int selectedIndex) {
        RequestsPanel panel = (RequestsPanel) arg1;
        JSONObject request = (JSONObject) arg2;
        JSONObject payload = (JSONObject) arg3;
        try {
            // Index 1 marks a task, and any other index, including 0 or -1, marks a question. A
            // fresh request_id is set on each selection before the panel re-renders.
            request.put("kind", selectedIndex == 1 ? "task" : "question");
            payload.put("request_id", RequestsPanel.requestId());
            panel.renderWorkspaces();
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked because this override declares no
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object apply(Object input) {
        int type = this.type;
        // apply treats arg1 as the SqliteEventStore whatever the type.
        DropReason cacheFull = DropReason.CACHE_FULL;
        Object third = this.arg3;
        Object second = this.arg2;
        SqliteEventStore store = (SqliteEventStore) arg1;
        switch (type) {
            case 7: {
                // Persists an event; payloads above the row limit are stored in chunks.
                TransportEvent event = (TransportEvent) second;
                k0.l payload = event.c;
                String transportName = event.a;
                TransportContext transportContext = (TransportContext) third;
                SQLiteDatabase db = (SQLiteDatabase) input;
                Integer zero = 0;
                // Database size is page_size times page_count. Example: 4096-byte pages times 1000
                // pages gives 4096000 bytes. At or above config.a, the event is not stored, one
                // CACHE_FULL drop is recorded for the transport, and -1 is returned.
                long pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long dbSize = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                StoreConfig config = store.config;
                Long result;
                if (dbSize >= config.a) {
                    store.recordDrop(1L, cacheFull, transportName);
                    result = -1L;
                } else {
                    // An existing context row is reused. Otherwise one is inserted with
                    // next_request_ms 0 and, when extras are present, extras Base64-encoded with
                    // default flags.
                    Long existingContextId = SqliteEventStore.c(db, transportContext);
                    long contextId;
                    if (existingContextId != null) {
                        contextId = existingContextId;
                    } else {
                        ContentValues contextValues = new ContentValues();
                        contextValues.put("backend_name", transportContext.backendName);
                        contextValues.put("priority", Integer.valueOf(PriorityMapping.toValue(transportContext.priority)));
                        contextValues.put("next_request_ms", zero);
                        byte[] extras = transportContext.extras;
                        if (extras != null) {
                            contextValues.put("extras", Base64.encodeToString(extras, 0));
                        }
                        contextId = db.insert("transport_contexts", null, contextValues);
                    }
                    int maxBlobSize = config.e;
                    byte[] bytes = payload.b;
                    // Example with maxBlobSize 1000: a 1000-byte payload is stored inline. A
                    // 2500-byte one gets an empty payload column and three chunks covering bytes
                    // 0-999, 1000-1999 and 2000-2499.
                    boolean inline = bytes.length <= maxBlobSize;
                    ContentValues values = new ContentValues();
                    values.put("context_id", Long.valueOf(contextId));
                    values.put("transport_name", transportName);
                    values.put("timestamp_ms", Long.valueOf(event.d));
                    values.put("uptime_ms", Long.valueOf(event.e));
                    values.put("payload_encoding", payload.a.a);
                    values.put("code", event.b);
                    values.put("num_attempts", zero);
                    values.put("inline", Boolean.valueOf(inline));
                    values.put("payload", inline ? bytes : new byte[0]);
                    long eventId = db.insert("events", null, values);
                    if (!inline) {
                        // Chunk sequence numbers start at 1, and the read path orders by
                        // sequence_num to put them back together.
                        int chunkCount = (int) Math.ceil((double) bytes.length / maxBlobSize);
                        for (int sequence = 1; sequence <= chunkCount; sequence++) {
                            byte[] chunk = Arrays.copyOfRange(bytes, (sequence - 1) * maxBlobSize,
                                    Math.min(sequence * maxBlobSize, bytes.length));
                            ContentValues chunkValues = new ContentValues();
                            chunkValues.put("event_id", Long.valueOf(eventId));
                            chunkValues.put("sequence_num", Integer.valueOf(sequence));
                            chunkValues.put("bytes", chunk);
                            db.insert("event_payloads", null, chunkValues);
                        }
                    }
                    // Each metadata entry becomes one event_metadata row keyed by the new event
                    // id.
                    for (Iterator iterator = Collections.unmodifiableMap(event.f).entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        ContentValues metadataValues = new ContentValues();
                        metadataValues.put("event_id", Long.valueOf(eventId));
                        metadataValues.put("name", (String) entry.getKey());
                        metadataValues.put("value", (String) entry.getValue());
                        db.insert("event_metadata", null, metadataValues);
                    }
                    // The returned id is whatever db.insert gave for the event row, which is -1 if
                    // that insert failed.
                    result = eventId;
                }
                return result;
            }
            case 8: {
                // Reads the stored events of one transport context, joining chunked payloads.
                ArrayList events = (ArrayList) second;
                TransportContext transportContext = (TransportContext) third;
                Cursor cursor = (Cursor) input;
                // Expected columns: 0 id, 1 transport name, 2 and 3 longs, 4 encoding, 5 inline
                // payload, 6 nullable int, 7 inline flag. A null transport name throws; a null
                // encoding falls back to SqliteEventStore.h.
                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(0);
                    boolean inline = cursor.getInt(7) != 0;
                    EventRecordBuilder builder = new EventRecordBuilder();
                    builder.e = new HashMap<>();
                    String transportName = cursor.getString(1);
                    if (transportName == null) {
                        throw new NullPointerException("Null transportName");
                    }
                    builder.a = transportName;
                    builder.d = cursor.getLong(2);
                    builder.b = cursor.getLong(3);
                    // Inline rows carry the payload in column 5. Other rows have it split across
                    // event_payloads.
                    if (inline) {
                        String encodingName = cursor.getString(4);
                        h0.c encoding = encodingName == null ? SqliteEventStore.h : new h0.c(encodingName);
                        byte[] blob = cursor.getBlob(5);
                        builder.c = new k0.l(encoding, blob);
                    } else {
                        String encodingName = cursor.getString(4);
                        h0.c encoding = encodingName == null ? SqliteEventStore.h : new h0.c(encodingName);
                        // Chunks are read in sequence_num order. The first pass sums their lengths
                        // and the second copies them end to end, so chunks of 1000, 1000 and 500
                        // bytes rebuild a 2500-byte array.
                        Cursor chunkCursor = store.getDatabase()
                                .query("event_payloads", new String[]{"bytes"}, "event_id = ?",
                                        new String[]{String.valueOf(eventId)}, null, null, "sequence_num");
                        byte[] bytes;
                        try {
                            ArrayList chunks = new ArrayList<>();
                            int totalLength = 0;
                            while (chunkCursor.moveToNext()) {
                                byte[] blob = chunkCursor.getBlob(0);
                                chunks.add(blob);
                                totalLength += blob.length;
                            }
                            bytes = new byte[totalLength];
                            int offset = 0;
                            for (int index = 0; index < chunks.size(); index++) {
                                byte[] chunk = (byte[]) chunks.get(index);
                                System.arraycopy(chunk, 0, bytes, offset, chunk.length);
                                offset += chunk.length;
                            }
                        } finally {
                            // The chunk cursor is closed even when reading a blob throws.
                            chunkCursor.close();
                        }
                        builder.c = new k0.l(encoding, bytes);
                    }
                    // Column 6 is optional. When it is null, builder.f is left unset.
                    if (!cursor.isNull(6)) {
                        builder.f = cursor.getInt(6);
                    }
                    TransportEvent event = builder.build();
                    events.add(new StoredEvent(eventId, transportContext, event));
                }
                // Results go into the caller's list, so this branch returns null.
                return null;
            }
            default: {
                // Builds client metrics from the dropped-event counts per log source.
                HashMap droppedBySource = (HashMap) second;
                q2.v_2 metricsBuilder = (q2.v_2) third;
                ArrayList logSourceMetrics = (ArrayList) metricsBuilder.e;
                Cursor cursor = (Cursor) input;
                // Rows are read as log source, reason code and count.
                while (cursor.moveToNext()) {
                    String logSource = cursor.getString(0);
                    int reasonCode = cursor.getInt(1);
                    DropReason reason = DropReason.REASON_UNKNOWN;
                    // Codes 1 to 6 map to named reasons. Code 0 and any unknown code become
                    // REASON_UNKNOWN, and unknown codes are also passed to Logging.debug.
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = DropReason.MESSAGE_TOO_OLD;
                        } else if (reasonCode == 2) {
                            reason = cacheFull;
                        } else if (reasonCode == 3) {
                            reason = DropReason.PAYLOAD_TOO_BIG;
                        } else if (reasonCode == 4) {
                            reason = DropReason.MAX_RETRIES_REACHED;
                        } else if (reasonCode == 5) {
                            reason = DropReason.INVALID_PAYLOD;
                        } else if (reasonCode == 6) {
                            reason = DropReason.SERVER_ERROR;
                        } else {
                            Logging.debug("SQLiteEventStore",
                                    "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN",
                                    reasonCode);
                        }
                    }
                    long count = cursor.getLong(2);
                    // Rows are grouped per log source, one entry per reason row, in cursor order
                    // within each source.
                    if (!droppedBySource.containsKey(logSource)) {
                        droppedBySource.put(logSource, new ArrayList<>());
                    }
                    ((List) droppedBySource.get(logSource)).add(new n0.d_2(count, reason));
                }
                // Per-source entries follow HashMap iteration order, not the order the rows
                // arrived in. Each list is wrapped as an unmodifiable view.
                for (Map.Entry entry : (Set<Map.Entry>) droppedBySource.entrySet()) {
                    int defaultValue = n0.e_2.c;
                    new ArrayList<>();
                    String logSource = (String) entry.getKey();
                    List dropped = Collections.unmodifiableList((List) entry.getValue());
                    logSourceMetrics.add(new n0.e_2(logSource, dropped));
                }
                long now = store.d.currentTime();
                SQLiteDatabase db = store.getDatabase();
                // The last upload time is read inside a transaction. The window runs from that
                // time to the value of store.d.currentTime() taken just before.
                db.beginTransaction();
                n0.g_2 timeWindow;
                try {
                    Cursor stateCursor = db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1",
                            new String[0]);
                    try {
                        stateCursor.moveToNext();
                        long lastUpload = stateCursor.getLong(0);
                        timeWindow = new n0.g_2(lastUpload, now);
                    } finally {
                        stateCursor.close();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                metricsBuilder.d = timeWindow;
                long pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long dbSize = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                // Size is measured as in type 7, but the maximum comes from the static StoreConfig.f,
                // not from store.f.
                long maxSize = StoreConfig.f.a;
                n0.f_2 storageMetrics = new n0.f_2(dbSize, maxSize);
                metricsBuilder.f = new n0.b_2(storageMetrics);
                // The result combines the window, the unmodifiable per-source list, the storage
                // metrics and the string from store.g.
                metricsBuilder.c = (String) store.g.get();
                return new n0.a_2((n0.g_2) metricsBuilder.d, Collections.unmodifiableList(logSourceMetrics),
                        (n0.b_2) metricsBuilder.f, (String) metricsBuilder.c);
            }
        }
    }

    @Override
    public Object applyChanges() {
        TaskExecutor scheduler = (TaskExecutor) this.arg1;
        TransportContext transportContext = (TransportContext) this.arg2;
        TransportEvent event = (TransportEvent) this.arg3;
        // The executor's config field is cast to the event store, so it must hold a
        // SqliteEventStore.
        SqliteEventStore eventstore = (SqliteEventStore) scheduler.config;
        Priority priority = transportContext.priority;
        String name = event.a;
        String cct = transportContext.backendName;
        String str = Logging.tag("SQLiteEventStore");
        // Level 3 is Log.DEBUG, so the message is built only when debug logging is enabled for the
        // tag.
        if (Log.isLoggable(str, 3)) {
            Log.d(str, "Storing event with priority=" + String.valueOf(priority) + ", name=" + name + " for destination " + cct);
        }
        ((Long) eventstore.i(new TaskWrapper(eventstore, event, transportContext, 7))).longValue();
        // The upload is scheduled only after the store call returns. If that call throws, no
        // upload is scheduled.
        scheduler.listener.scheduleUpload(transportContext, 1, false);
        return null;
    }

    /**
     * Lays out content and two spacer views from window insets. Content gets left, top and right
     * margins from the first inset result, and its bottom margin is the larger d of the two
     * results. The top spacer takes the top value, and the bottom spacer takes the first result's
     * d, not the maximum. All three views need FrameLayout.LayoutParams, and the insets are
     * returned unchanged.
     */
    public o.i0_2 c(o.i0_2 insets) {
        View content = (LinearLayout) this.arg1;
        View topSpacer = (View) this.arg2;
        View bottomSpacer = (View) this.arg3;
        o.f0_2 impl = insets.a;
        k.a_2 insets1 = impl.h(647);
        k.a_2 insets2 = impl.h(8);
        int bottom = Math.max(insets1.d, insets2.d);
        ViewGroup.MarginLayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
        int left = insets1.a;
        int top = insets1.b;
        int right = insets1.c;
        params.setMargins(left, top, right, bottom);
        content.setLayoutParams(params);
        params = (FrameLayout.LayoutParams) topSpacer.getLayoutParams();
        params.height = top;
        topSpacer.setLayoutParams(params);
        params = (FrameLayout.LayoutParams) bottomSpacer.getLayoutParams();
        params.height = insets1.d;
        bottomSpacer.setLayoutParams(params);
        return insets;
    }

    @Override
    public void clear() {
        // Type 2 reads the slots in the type-2 constructor's order and posts an ActivityTask2 in
        // mode 2. Every other type expects activity, invitation and dialog and posts an
        // AccountDeleteTask in mode 1. runOnUiThread runs the task at once when the caller is
        // already on the UI thread.
        switch (type) {
            case 2: {
                MainActivity owner = (MainActivity) arg2;
                StampedText invitation = (StampedText) arg3;
                String pdfId = (String) arg1;
                int a = MainActivity.INK_COLOR;
                owner.runOnUiThread(new ActivityTask2(owner, invitation, pdfId, 2));
                break;
            }
            default: {
                MainActivity owner = (MainActivity) arg1;
                StampedText invitation = (StampedText) arg2;
                AlertDialog dialog = (AlertDialog) arg3;
                int a = MainActivity.INK_COLOR;
                owner.runOnUiThread(new AccountDeleteTask(owner, invitation, dialog, 1));
                break;
            }
        }
    }
}
