/*
 * Holds five untyped fields whose meaning depends on which methods are used. fromJson fills them
 * from a brief response: state gets the status, storedId the brief id, result the Markdown,
 * lastError the error and released the cached flag. initialize, isAutoInitEnabled and
 * readAutoInitFlag use them to read a messaging auto-init flag once and cache it. release,
 * takeConnectionStreams, getResponse and trackFailure use state as the owning call, result as the
 * source of the connection and response, and storedId as the receiver of failures.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Locale;

import org.json.JSONObject;

public final class BriefParser
{
    /**
     * Set by fromJson to the cached flag, by initialize once the flag has been read, and by
     * trackFailure on every failure.
     */
    public boolean released;
    public Object state;
    public Object storedId;
    public Object result;
    public Object lastError;

    /**
     * A value that is empty after cleaning adds nothing. Example: title "Authors", value "A, B",
     * sameLine true gives "**Authors:** A, B" plus a blank line; with sameLine false it becomes a
     * "## Authors" heading with the value below it.
     */
    public static void appendSection(StringBuilder markdown, String title, String value, boolean sameLine) {
        String clean = OnlyIdeasRepository.clean(value);
        if (clean.isEmpty()) {
            return;
        }
        if (sameLine) {
            markdown.append("**").append(title).append(":** ").append(clean).append("\n\n");
            return;
        }
        markdown.append("## ").append(title).append("\n\n").append(clean).append("\n\n");
    }

    public static BriefParser fromJson(JSONObject response) {
        // A missing brief object leaves the Markdown empty while status, id, error and cached flag
        // are still read.
        JSONObject brief = response.optJSONObject("brief");
        String status = response.optString("status", "pending");
        String briefId = response.optString("brief_id", "");
        String markdown = "";
        if (brief != null) {
            StringBuilder builder = new StringBuilder();
            String title = OnlyIdeasRepository.clean(brief.optString("title", ""));
            if (!title.isEmpty()) {
                builder.append("# ").append(title).append("\n\n");
            }
            appendSection(builder, "Authors", brief.optString("authors", ""), true);
            appendSection(builder, "Summary", brief.optString("summary", ""), false);
            appendSection(builder, "Intuition", brief.optString("intuition", ""), false);
            appendSection(builder, "Insight", brief.optString("insight", ""), false);
            appendSection(builder, "Problem", brief.optString("problem", ""), false);
            appendSection(builder, "Solution", brief.optString("solution", ""), false);
            appendSection(builder, "Results", brief.optString("results", ""), false);
            // Trimming drops the trailing blank line left by the last section appended.
            markdown = builder.toString().trim();
        }
        String error = response.optString("error", "");
        boolean cached = response.optBoolean("cached", false);
        BriefParser data = new BriefParser();
        // The status falls back to "pending" when it is blank after cleaning; otherwise it is
        // lowercased with the root locale, so the result does not depend on the device language.
        data.state = OnlyIdeasRepository.clean(status).isEmpty() ? "pending" : OnlyIdeasRepository.clean(status).toLowerCase(Locale.ROOT);
        data.storedId = OnlyIdeasRepository.clean(briefId);
        data.result = markdown == null ? "" : markdown;
        data.lastError = OnlyIdeasRepository.clean(error);
        data.released = cached;
        return data;
    }

    /**
     * Records the failure, if there is one, before handing this object back to the owning call,
     * and returns whatever the owner returns for that error.
     */
    public IOException release(boolean freeCodec, boolean inner, IOException e2) {
        z4.h_2 owner = (z4.h_2) state;
        if (e2 != null) trackFailure(e2);
        return owner.h(this, inner, freeCodec, e2);
    }

    /**
     * Does its work only once per instance. If neither the preferences nor the manifest set a
     * flag, a handler is created, kept in storedId and registered on state.
     */
    public synchronized void initialize()
    {
        if (this.released)
        {
            return;
        }
        else
        {
            this.result = this.readAutoInitFlag();
            if (this.result == null)
            {
                final b2.c handler = new b2.c(13);
                this.storedId = handler;
                ((y1.j_2)this.state).a(handler);
            }
            this.released = true;
        }
    }

    /**
     * An explicit flag wins; otherwise the answer is the app's data collection default, read under
     * that storage object's lock.
     */
    public synchronized boolean isAutoInitEnabled()
    {
        this.initialize();
        final Boolean flag = (Boolean)this.result;
        boolean enabled;
        if (flag != null)
        {
            enabled = flag;
        }
        else
        {
            // No explicit setting: fall back to the app's data collection default
            final core.AppInstance app = ((FirebaseMessaging)this.lastError).a;
            app.ensureActive();
            final p2.a_2 storage = (p2.a_2)app.dataCollection.get();
            synchronized (storage)
            {
                enabled = storage.a;
            }
        }
        return enabled;
    }

    /**
     * Allowed only once per call, because the flag on the call is checked and then set. A read
     * timeout of 0 means blocking reads never time out, and the connection's source and sink are
     * wrapped together with this object.
     */
    public z4.k_2 takeConnectionStreams() throws SocketException {
        z4.h_2 call = (z4.h_2) state;
        if (call.l) {
            throw new IllegalStateException("Check failed.");
        }
        call.l = true;
        call.g.j();
        z4.l connection = ((a5.d_2) result).g();
        Socket socket = connection.d;
        okio.BufferedSource source = connection.h;
        okio.BufferedSink sink = connection.i;
        socket.setSoTimeout(0);
        connection.k();
        return new z4.k_2(source, sink, this);
    }

    /**
     * A value saved in the messaging preferences file is used first. Otherwise the manifest
     * meta-data key is read, with flag 128 (GET_META_DATA) so that metaData is filled in. The
     * result is null when neither is set or the package is not found.
     */
    public Boolean readAutoInitFlag()
    {
        final core.AppInstance app = ((FirebaseMessaging)this.lastError).a;
        app.ensureActive();
        final Context context = app.context;
        final SharedPreferences preferences = context.getSharedPreferences("com.google.firebase.messaging", 0);
        if (preferences.contains("auto_init"))
        {
            return preferences.getBoolean("auto_init", false);
        }
        try
        {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager != null)
            {
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 128);
                if (applicationInfo != null)
                {
                    final BaseBundle metaData = applicationInfo.metaData;
                    if (metaData != null && metaData.containsKey("firebase_messaging_auto_init_enabled"))
                    {
                        return applicationInfo.metaData.getBoolean("firebase_messaging_auto_init_enabled");
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }
        return null;
    }

    /**
     * A returned response is linked back to this object. An IOException is recorded as a failure
     * first, and every exception is rethrown as the same object, not wrapped.
     */
    public v4.s_2 getResponse(boolean isNewConnection) {
        try {
            v4.s_2 response = ((a5.d_2) result).e(isNewConnection);
            if (response != null) response.m = this;
            return response;
        } catch (Exception e) {
            if (e instanceof IOException) {
                trackFailure((IOException) e);
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * Marks this object as released, passes the error to storedId, then updates the connection's
     * counters while holding its lock.
     */
    public void trackFailure(IOException e) {
        released = true;
        ((z4.d_2) storedId).c(e);
        z4.l conn = ((a5.d_2) result).g();
        z4.h_2 owner = (z4.h_2) state;

        synchronized (conn) {
            // For c5.e0_2 with code 8 the first occurrence only bumps n; from the second on, j is
            // set and l_2 counted (n=1 nothing, n=2 flag). Code 9 is ignored while owner.q is set,
            // and every other code flags and counts at once.
            if (e instanceof c5.e0_2) {
                if (((c5.e0_2) e).c == 8) {
                    conn.n++;
                    if (conn.n > 1) {
                        conn.j = true;
                        conn.l_2++;
                    }
                } else if (((c5.e0_2) e).c != 9 || !owner.q) {
                    conn.j = true;
                    conn.l_2++;
                }
            } else if (conn.g == null || (e instanceof c5.a_2)) {
                conn.j = true;
                if (conn.m == 0) {
                    z4.l.d(owner.c, conn.b, e);
                    conn.l_2++;
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
