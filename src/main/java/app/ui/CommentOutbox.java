/*
 * Keeps an offline queue of text comments in a small JSON file per cache key, and also holds
 * several small helpers that share one untyped storage field. Every queue method is synchronized
 * and follows the same path: load reads and prunes the file, the method changes the list, and save
 * writes it back atomically. Which helpers work depends on the constructor used. The File
 * constructor serves the queue methods, the MainActivity forms serve localize, hasActiveSession
 * and cacheKey, and the HashMap form serves firstInt and firstString.
 */
package app.ui;

import android.util.AtomicFile;

import art.lazying.echomind.MainActivity;

import app.agent.http.AgentApiClient;
import app.reward.RewardPresentationState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommentOutbox implements app.callback.OutboxListener {
    /**
     * The runtime type is fixed by the constructor: a File directory, a MainActivity, a
     * PurchaseFlow, a LinkedHashMap, a List or a RewardPresentationState. Each method casts it to
     * the type it needs, so calling a method on an instance built with another type throws
     * ClassCastException.
     */
    public final Object storage;

    public CommentOutbox(Object storage) {
        this.storage = storage;
    }

    /**
     * Returns whether a failed request may be retried; HTTP errors only for auth, timeout, rate limit or server codes.
     */
    public static boolean isRetryable(Exception e) {
        // Exceptions other than HTTP errors, such as I/O failures, count as retryable. For
        // example, code 404 returns false and code 503 returns true.
        if (e instanceof HttpErrorException) {
            int code = ((HttpErrorException) e).code;
            return code == 401 || code == 408 || code == 425 || code == 429 || code >= 500;
        }
        return true;
    }

    public String localize(String msg) {
        MainActivity a = ((MainActivity) this.storage);
        int i = MainActivity.INK_COLOR;
        return a.getDisclosureText(msg);
    }

    /**
     * Needs storage to be a PurchaseFlow. The result is handed to a mode-4 DispatchTask3 on the
     * main handler, so handling happens on that handler's thread, not the caller's.
     */
    @Override
    public void onResult(g0.g_2 r2) {
        ((PurchaseFlow) this.storage).mainHandler.post(new DispatchTask3(this, 4, r2));
    }

    /**
     * Returns the number of queued comments for the key, compacting the stored queue if needed.
     */
    public synchronized int countQueued(String cacheKey) {
        // Passes compact=true, so expired or excess entries found while counting are also written
        // back to the file.
        return load(cacheKey, true).size();
    }

    /**
     * Adds a text-only comment to the queue and persists it.
     */
    public synchronized Draft enqueue(String cacheKey, int postId, Integer parentCommentId, String content) {
        // Blank or whitespace-only text and non-positive post ids are rejected before anything is
        // read or written.
        if (postId <= 0 || content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("A post and comment text are required.");
        }
        // The random client request id is the key that recordFailure and remove match on later. A
        // null or negative parent id is stored as 0; for example, -3 becomes 0.
        Draft item = new Draft(
                "native-comment-" + UUID.randomUUID(), postId,
                parentCommentId == null ? 0 : Math.max(0, parentCommentId),
                content.trim(), System.currentTimeMillis(), 0, ""
        );
        ArrayList<Draft> queue = load(cacheKey, false);
        // The limit is checked after load has pruned expired entries. The 51st live entry throws,
        // and the file is left untouched.
        if (queue.size() >= 50) {
            throw new IllegalStateException("The offline comment queue is full. Reconnect before adding another comment.");
        }
        queue.add(item);
        save(cacheKey, queue);
        return item;
    }

    /**
     * Needs storage to be a PurchaseFlow. The work is posted to its main handler rather than run
     * on the calling thread.
     */
    @Override
    public void onDrained() {
        ((PurchaseFlow) this.storage).mainHandler.post(new androidx.activity.c(12, this));
    }

    /**
     * Returns the outbox file for the key, named by a truncated SHA-256 hash of the scoped key.
     */
    public File fileFor(String cacheKey) {
        // A null or blank key is treated as empty, so null, "" and "  " all map to the same file.
        String scoped = "production:" + (cacheKey == null ? "" : cacheKey.trim());
        File dir = ((File) this.storage);
        StringBuilder sb = new StringBuilder();
        String key;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(scoped.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(24);
            // Uses the first 12 of the 32 digest bytes, two hex characters each, which gives a
            // 24-character file name before ".json".
            for (int i = 0; i < 12; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            key = hex.toString();
        } catch (Exception e) {
            // If SHA-256 cannot be obtained, the name falls back to the hex of String.hashCode.
            // That name is at most 8 characters and maps to a different file than the digest name
            // would.
            key = Integer.toHexString(scoped.hashCode());
        }
        return new File(dir, androidx.activity.SharedHelpers.appendAndBuild(sb, key, ".json"));
    }

    /**
     * Returns the first positive integer stored under one of the given keys.
     */
    public int firstInt(String... names) {
        // Needs the LinkedHashMap built by the HashMap constructor, whose keys are lowercased, so
        // names must be lowercase to match. Names are tried in the order given, and 0 is returned
        // if none holds a positive value.
        for (String name : names) {
            int value = DeepLink.toPositiveInt(((LinkedHashMap<?, ?>) this.storage).get(name));
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Returns the first non-blank value stored under one of the given keys.
     */
    public String firstString(String... names) {
        // Null values are skipped like blanks. Other values are converted with String.valueOf and
        // trimmed before the emptiness check.
        for (String name : names) {
            String value = DeepLink.trimOrEmpty(
                    ((LinkedHashMap<?, ?>) this.storage).get(name) == null
                            ? "" : String.valueOf(((LinkedHashMap<?, ?>) this.storage).get(name))
            );
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Reads a bounded comment outbox, discarding expired or malformed entries safely.
     */
    public ArrayList<Draft> load(String cacheKey, boolean compact) {
        ArrayList<Draft> result = new ArrayList<>();
        File file = fileFor(cacheKey);
        // A missing file gives an empty list, and nothing is written back.
        if (file.isFile()) {
            try {
                AtomicFile af = new AtomicFile(file);
                try (ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                    try (FileInputStream in = af.openRead()) {
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) != -1) bo.write(buffer, 0, n);
                    }
                    // Reads the whole file into memory, then parses it as one JSON array. Entries
                    // for which Draft.fromJson returns null are skipped one by one.
                    JSONArray history = new JSONArray(bo.toString(StandardCharsets.UTF_8.name()));
                    for (int i = 0; i < history.length(); i++) {
                        Draft item = Draft.fromJson(history.optJSONObject(i));
                        if (item != null) {
                            result.add(item);
                        }
                    }
                }
            } catch (Exception unused) {
                // Any read or parse error drops the whole queue instead of keeping part of it.
                // Because the list is then empty and nothing counts as compacted, the unreadable
                // file stays until the next save overwrites it.
                result.clear();
            }
        }
        // Fourteen days is 14·24·60·60·1000 = 1,209,600,000 ms before the current time.
        long expiryBoundary = System.currentTimeMillis() - 14L * 24L * 60L * 60L * 1000L;
        boolean compacted = false;
        // Walks backwards so that removing an index does not shift entries the loop has not
        // checked yet.
        for (int i = result.size() - 1; i >= 0; i--) {
            if (result.get(i).createdAtMs < expiryBoundary) {
                result.remove(i);
                compacted = true;
            }
        }
        // Drops from the front, the oldest entries in file order, since enqueue appends. For
        // example, 53 entries lose their first 3.
        while (result.size() > 50) {
            result.remove(0);
            compacted = true;
        }
        // Writes back only when the caller asks for compaction and something was actually dropped.
        if (compact && compacted) {
            save(cacheKey, result);
        }
        return result;
    }

    /** Increments the attempt count and stores the last error of a queued comment. */
    public synchronized void recordFailure(String cacheKey, String clientRequestId, String error) {
        // Only the first entry with a matching id is replaced with a copy whose attempt count is
        // raised by one. An unknown id writes nothing. A null error is stored as "".
        ArrayList<Draft> history = load(cacheKey, false);
        for (int i = 0; i < history.size(); i++) {
            Draft item = history.get(i);
            if (!item.clientRequestId.equals(clientRequestId)) continue;
            history.set(i, new Draft(
                    item.clientRequestId, item.postId, item.parentCommentId, item.content, item.createdAtMs, item.attempts + 1,
                    error == null ? "" : error.trim()
            ));
            save(cacheKey, history);
            return;
        }
    }

    /**
     * Reports whether any recorder or voice session is active.
     */
    public boolean hasActiveSession() {
        // Needs storage to be a MainActivity. Any one of the four recorder references, or an
        // active voice state, makes this return true.
        MainActivity activity = ((MainActivity) this.storage);
        return activity.postRecorder != null
                || activity.recorder != null
                || activity.voiceRecorder != null
                || activity.groupRecorder != null
                || activity.voiceState.active;
    }

    /** Removes the queued comments with the given client request id. */
    public synchronized void remove(String cacheKey, String clientRequestId) {
        // Removes every entry with the id, not just the first, and saves only if at least one was
        // removed.
        ArrayList<Draft> snapshot = load(cacheKey, false);
        boolean changed = false;
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            if (snapshot.get(i).clientRequestId.equals(clientRequestId)) {
                snapshot.remove(i);
                changed = true;
            }
        }
        if (changed) save(cacheKey, snapshot);
    }

    /**
     * Atomically writes the queue as a JSON array.
     */
    public void save(String cacheKey, ArrayList<Draft> snapshot) {
        File dir = (File) storage;
        // isDirectory is checked again after mkdirs fails, so a directory created by another
        // thread or process in the meantime is still accepted.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("Could not prepare the comment outbox.");
        }
        JSONArray values = new JSONArray();
        for (Draft item : snapshot) {
            JSONObject json = new JSONObject();
            try {
                json.put("client_request_id", item.clientRequestId).put("post_id", item.postId)
                        .put("parent_comment_id", item.parentCommentId).put("content", item.content)
                        .put("created_at_ms", item.createdAtMs).put("attempts", item.attempts)
                        .put("last_error", item.lastError);
            } catch (Exception ignored) {
                // keeps whatever fields were written
            }
            values.put(json);
        }
        // AtomicFile writes to a separate file and swaps it in on finishWrite. failWrite throws
        // away the partial write and keeps the previous contents.
        AtomicFile af = new AtomicFile(fileFor(cacheKey));
        FileOutputStream fos = null;
        try {
            fos = af.startWrite();
            fos.write(values.toString().getBytes(StandardCharsets.UTF_8));
            af.finishWrite(fos);
        } catch (Exception e) {
            if (fos != null) af.failWrite(fos);
            // The failure is rethrown unchecked, so enqueue, recordFailure and remove pass it to
            // their callers after the list has been changed only in memory.
            throw new IllegalStateException("Could not persist the comment outbox.", e);
        }
    }

    /** Builds a key from the user, auth state, settings, current view and open item. */
    public String cacheKey() {
        MainActivity activity = (MainActivity) storage;
        int view = activity.screenMode;
        String id = "";
        // Only views 3, 4 and 5 add an item id; every other view ends the key with an empty id. In
        // view 4, a missing thread also gives an empty id.
        if (view == 3 && activity.conversationStore != null) {
            ChatRef conversation = activity.conversationStore.getActiveConversation();
            id = conversation == null ? "" : conversation.id;
        } else if (view == 4) {
            id = activity.dmThread == null ? "" : activity.dmThread.id + ":" + activity.dmId;
        } else if (view == 5 && activity.activeGroup != null) {
            id = activity.activeGroup.id;
        }
        // Unmapped state and view numbers become the literal text "null". For example, user 7,
        // state 3 and view 3 with conversation "abc" give "7:LOGGED_IN:" + scope key +
        // ":CHAT:abc".
        String stateKey = switch (activity.authState) {
            case 1 -> "LOADING";
            case 2 -> "LOGGED_OUT";
            case 3 -> "LOGGED_IN";
            case 4 -> "OFFLINE_UNKNOWN";
            default -> "null";
        };
        String viewKey = switch (view) {
            case 1 -> "POSTS";
            case 2 -> "AGENT";
            case 3 -> "CHAT";
            case 4 -> "FRIENDS";
            case 5 -> "GROUPS";
            case 6 -> "SETTINGS";
            case 7 -> "LEGACY_BROWSER";
            default -> "null";
        };
        return activity.currentUserId + ":" + stateKey + ":" + activity.settingsStore.scopeKey() + ":" + viewKey + ":" + id;
    }

    public CommentOutbox(MainActivity activity) {
        // The "comment_outbox" directory under the app's files dir is not created here; save
        // creates it on the first write.
        this.storage = new File(activity.getApplicationContext().getFilesDir(), "comment_outbox");
    }

    public CommentOutbox(RewardPresentationState presentationState) {
        RewardPresentationState client;
        try {
            // Any failure while building the origin URL or the client is wrapped in an
            // IllegalStateException. The new client gets an empty lastDay, the fixed name in
            // highestDay, the URL in origin, and the given presentation state.
            URL url = ServerConfig.hostConfig.toUrl("/");
            client = new RewardPresentationState();
            client.lastDay = "";
            if (!"echomind_explain_visitor".matches("[A-Za-z0-9_-]{1,64}")) {
                throw new IllegalArgumentException("Scoped JSON session cookie is invalid.");
            }
            client.presentationState = presentationState;
            client.highestDay = "echomind_explain_visitor";
            client.origin = url;
        } catch (Exception e) {
            throw new IllegalStateException("EchoMind API origin is invalid.", e);
        }
        this.storage = client;
    }

    public CommentOutbox(HashMap map) {
        this.storage = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            // Keys are trimmed and lowercased with Locale.ROOT, and blank keys are dropped. When
            // two keys normalize the same, for example " Post_ID " and "post_id", the first one in
            // the HashMap's iteration order is kept. A key that is not a String throws
            // ClassCastException.
            String key = DeepLink.trimOrEmpty((String) entry.getKey()).toLowerCase(Locale.ROOT);
            if (!key.isEmpty() && !((LinkedHashMap) this.storage).containsKey(key)) {
                ((LinkedHashMap) this.storage).put(key, entry.getValue());
            }
        }
    }

    public CommentOutbox(List list) {
        // A null list becomes a new empty ArrayList; otherwise the given list reference is stored
        // as is.
        this.storage = list == null ? new ArrayList<>() : list;
    }

}
