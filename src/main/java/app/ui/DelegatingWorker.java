/*
 * Packs several unrelated callbacks into one class: the kind number selects the behaviour and
 * payload is cast to the type that behaviour needs. It opens queued or cached files as input
 * streams, sends a gzip-compressed JSON POST and reads the reply, and completes or cancels pending
 * work when a token result arrives. It also runs event-store maintenance inside SQLite
 * transactions. A kind paired with the wrong payload type fails with a ClassCastException when the
 * matching method runs.
 */
package app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.agent.ui.AgentMessage;

import art.lazying.echomind.agent.AgentActivity;

import eventstore.DropRecorder;
import eventstore.SqliteEventStore;

import logging.DropReason;
import logging.Logging;

import sync.SyncBlock;

import transport.TransportContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class DelegatingWorker implements InputSource, SyncBlock, tasks.CompletionListener, components.ComponentFactory {
    /**
     * kind picks a branch in open, handleTokenResult and applyChanges. b, d and collectDeviceInfo
     * ignore it and use only payload.
     */
    public final int kind;
    public final Object payload;

    public DelegatingWorker(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override
    public InputStream open() throws IOException {
        switch (this.kind) {
            case 0:
                QueuedMediaFile queuedPostMedia = (QueuedMediaFile) this.payload;
                File file = queuedPostMedia.file;
                // A queued file is opened only when it still exists as a regular file and its
                // length equals the size recorded when it was queued. A file that was deleted or
                // rewritten to another length fails with an IOException instead of sending
                // different bytes.
                if (file.isFile() && file.length() == queuedPostMedia.sizeBytes) return new FileInputStream(file);
                throw new IOException("Queued post media is missing or changed.");
            case 1:
                QueuedMediaFile queuedMediaFile = (QueuedMediaFile) this.payload;
                File file2 = queuedMediaFile.file;
                if (file2.isFile() && file2.length() == queuedMediaFile.sizeBytes) return new FileInputStream(file2);
                throw new IOException("Queued group media is missing or changed.");
            case 2:
            default:
                // Kind 2 and any unlisted kind open the agent message file directly, with no size
                // check.
                AgentMessage agentMessage = (AgentMessage) this.payload;
                int i = AgentActivity.DEFAULT_MODE;
                return new FileInputStream(agentMessage.file);
            case 3:
                CachedFile cachedFile = (CachedFile) this.payload;
                return new FileInputStream(cachedFile.file);
        }
    }

    /**
     * Sends request.data as a gzip-compressed JSON POST to the URL in request.source and wraps the
     * outcome in a ResponseCache holding the status code, a redirect URL and a long value.
     * Failures to connect become status 500 and other I/O failures while writing the body become
     * 400, so for those cases the caller gets a code instead of an exception.
     */
    public ResponseCache b(androidx.activity.result.d_2 request) throws IOException {
        i0.b_2 config = (i0.b_2) this.payload;
        URL url = (URL) request.source;
        String logTag = "CctTransportBackend";
        String tag = Logging.tag("CctTransportBackend");
        if (Log.isLoggable(tag, 4)) Log.i(tag, String.format("Making request to: %s", url));
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(config.g);
        httpURLConnection.setDoOutput(true);
        // Redirects are not followed here. 301, 302 and 307 are returned with their Location, so
        // the caller decides where to send next.
        httpURLConnection.setInstanceFollowRedirects(Boolean.FALSE.booleanValue());
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", new Object[]{"3.1.9"}));
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.target;
        // The api key header is added only when request.target holds a key. A null target sends
        // the request without it.
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        try {
            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(outputStream);
                try {
                    a1.g0_2 encoderBuilder = config.a;
                    j0.i_2 body = (j0.i_2) request.data;
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gZIPOutputStream));
                    f2.d_2 encoderConfig = (f2.d_2) encoderBuilder.d;
                    f2.e_2 encoder = new f2.e_2(writer, encoderConfig.a, encoderConfig.b, encoderConfig.c, encoderConfig.d);
                    encoder.f(body);
                    encoder.h();
                    encoder.b.flush();
                } catch (Throwable th) {
                    try {
                        gZIPOutputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                // Closing the gzip stream writes its trailer, so it is closed before the
                // connection's output stream. On failure, each close error is attached as
                // suppressed to the original exception.
                gZIPOutputStream.close();
            } catch (Throwable th3) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable th4) {
                        th3.addSuppressed(th4);
                    }
                }
                throw th3;
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (ConnectException | UnknownHostException e) {
            Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new ResponseCache(500, null, 0L);
        } catch (serialization.EncodingException e) {
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new ResponseCache(400, null, 0L);
        } catch (IOException e) {
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new ResponseCache(400, null, 0L);
        }
        Integer num = httpURLConnection.getResponseCode();
        String statusTag = Logging.tag(logTag);
        if (Log.isLoggable(statusTag, 4)) Log.i(statusTag, String.format("Status Code: %d", new Object[]{num}));
        Logging.debug(logTag, "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        Logging.debug(logTag, "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        int responseCode = num;
        // For example, a 307 with a Location header returns ResponseCache(307, that URL, 0), and a
        // 404 returns (404, null, 0) without reading the body.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return new ResponseCache(responseCode, new URL(httpURLConnection.getHeaderField("Location")), 0L);
        }
        if (responseCode != 200) {
            return new ResponseCache(responseCode, null, 0L);
        }
        InputStream inputStream = httpURLConnection.getInputStream();
        ResponseCache response;
        try {
            InputStream responseStream;
            // The body is unzipped only when the server marks it gzip; otherwise the raw stream is
            // read.
            if ("gzip".equals(httpURLConnection.getHeaderField("Content-Encoding"))) {
                responseStream = new GZIPInputStream(inputStream);
            } else {
                responseStream = inputStream;
            }
            try {
                response = new ResponseCache(responseCode, null,
                        j0.m_2.a(new BufferedReader(new InputStreamReader(responseStream))).a);
            } catch (Throwable th5) {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (Throwable th6) {
                        th5.addSuppressed(th6);
                    }
                }
                throw th5;
            }
            if (responseStream != null) {
                responseStream.close();
            }
        } catch (Throwable th7) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable th8) {
                    th7.addSuppressed(th8);
                }
            }
            throw th7;
        }
        if (inputStream != null) {
            inputStream.close();
        }
        return response;
    }

    @Override
    public void handleTokenResult(tasks.ApiResult resultFuture) {
        switch (this.kind) {
            case 10:
                q2.e0_2.b(
                        (Intent) this.payload);
                break;
            case 11:
                ((reward.IntentServiceTask) this.payload).completion.trySetResult(null);
                break;
            default:
                ((ScheduledFuture) this.payload).cancel(false);
                break;
        }
    }

    /**
     * Does no work on the calling thread. It posts a CommentUpdateTask tagged 13, with the pair
     * and the callback, to the purchase flow's main handler.
     */
    public void d(g0.g_2 pair, s2.c userCallback) {
        PurchaseFlow purchaseManager = (PurchaseFlow) this.payload;
        purchaseManager.mainHandler.post(new CommentUpdateTask(purchaseManager, pair, userCallback, 13));
    }

    @Override
    public Object applyChanges() {
        // Each database kind runs its work in one SQLite transaction that is marked successful
        // only when the body finishes. If an exception escapes first, endTransaction in the
        // finally block rolls everything back.
        switch (this.kind) {
            case 6: {
                SqliteEventStore store = (SqliteEventStore) this.payload;
                int metricsCode = n0.a_2.e;
                q2.v_2 metricsBuilder = new q2.v_2();
                metricsBuilder.d = null;
                metricsBuilder.e = new ArrayList();
                metricsBuilder.f = null;
                metricsBuilder.c = "";
                HashMap hashMap = new HashMap();
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                try {
                    // Kind 6 passes a cursor over every log_event_dropped row to
                    // SqliteEventStore.v, together with a TaskWrapper of kind 9 that shares
                    // hashMap and metricsBuilder. Whatever v returns is the result.
                    n0.a_2 metrics = (n0.a_2) SqliteEventStore.v(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), new TaskWrapper(store, hashMap, metricsBuilder, 9));
                    database.setTransactionSuccessful();
                    return metrics;
                } finally {
                    database.endTransaction();
                }
            }
            case 7: {
                int deleted;
                SqliteEventStore store = (SqliteEventStore) this.payload;
                // Rows older than store.d.currentTime() minus store.config.d are removed. For example, 1,000,000
                // − 600,000 gives a cutoff of 400,000 ms.
                long cutoff = store.d.currentTime() - store.config.d;
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                try {
                    String[] strArr = {String.valueOf(cutoff)};
                    Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", strArr);
                    // Each transport's expired-row count is recorded as a MESSAGE_TOO_OLD drop
                    // before the rows are deleted. Both queries use the same cutoff inside one
                    // transaction, so the recorded drops match what the delete removes.
                    try {
                        while (cursor.moveToNext()) {
                            int count = cursor.getInt(0);
                            String string = cursor.getString(1);
                            store.recordDrop(count, DropReason.MESSAGE_TOO_OLD, string);
                        }
                    } finally {
                        cursor.close();
                    }
                    deleted = database.delete("events", "timestamp_ms < ?", strArr);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Returns the number of deleted rows, boxed to an Integer.
                return deleted;
            }
            case 8: {
                // Kind 8 clears the drop counters and stamps last_metrics_upload_ms with the
                // current clock time in one transaction, so the reset and the new timestamp are
                // committed together or not at all.
                SqliteEventStore store = (SqliteEventStore) ((DropRecorder) ((VersionParcel) this.payload).eventStore);
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute();
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.d.currentTime()).execute();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return null;
            }
            default: {
                q2.v_2 state = (q2.v_2) this.payload;
                // The default kind schedules one upload, with the arguments 1 and false, for each
                // TransportContext that store.i returns for the given query object.
                for (TransportContext entry : (Iterable<TransportContext>) ((SqliteEventStore) state.d).i(new b2.c(16))) {
                    ((androidx.activity.result.d_2) state.e).scheduleUpload(entry, 1, Boolean.FALSE.booleanValue());
                }
                return null;
            }
        }
    }

    @Override
    public Object collectDeviceInfo(AccountStore input) {
        return this.payload;
    }
}
