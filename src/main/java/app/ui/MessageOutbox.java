/*
 * Keeps a bounded queue of outgoing messages in a JSON file, one file per key string, so that
 * queued messages survive restarts. enqueue validates the input, reuses or generates a client
 * message id, and either returns the matching entry or appends a new one. markFailed and
 * removeMessage update or drop entries by id. Each of these reads the whole file, changes the list
 * and writes it back while holding one static lock. Writes go through AtomicFile, so a failed
 * write leaves the previous file in place.
 */
package app.ui;

import android.content.Context;
import android.util.AtomicFile;

import app.core.Limiter;

import art.lazying.echomind.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageOutbox {
    /**
     * Accepts 1 to 128 characters made of letters, digits, dot, underscore, colon or hyphen.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9._:-]{1,128}$");
    /**
     * The lock is static, so it is shared by every instance in the process. Two outboxes therefore
     * cannot interleave read-modify-write on the same file.
     */
    public static final Object lock = new Object();
    public final File outboxDir;
    public final Limiter guard;

    public MessageOutbox(MainActivity activity) {
        guard = new Limiter(5);
        Context context = activity.getApplicationContext();
        // The directory lives under the app's private files dir and is created only when
        // writeOutbox first needs it.
        outboxDir = new File(context.getFilesDir(), "message_outbox");
    }

    /**
     * Any failure that is not an HTTP error counts as retryable. For HTTP errors, only 401, 408,
     * 425, 429 and 5xx are retryable: 503 gives true and 404 gives false.
     */
    public static boolean isRetryable(Exception exception) {
        if (!(exception instanceof HttpErrorException)) return true;
        int status = ((HttpErrorException) exception).code;
        return status == 401 || status == 408 || status == 425 || status == 429 || status >= 500;
    }

    /**
     * Returns the trimmed value when it matches ID_PATTERN, and "" otherwise, which callers treat
     * as no id. For example, " abc " gives "abc" and "a b" gives "".
     */
    public static String validId(String value, boolean allowNull) {
        String clean = trimOrEmpty(value);
        if ((clean.isEmpty() && allowNull) || !ID_PATTERN.matcher(clean).matches()) {
            return "";
        }
        return clean;
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public final QueuedMessage enqueue(int accountExpectedId, String apiBaseUrl, String rawKind, String rawTargetId, String rawDmId, String rawContent, String rawClientMessageId) {
        // rawKind and rawContent are trimmed without a null check, so both must be non-null. The
        // kind is normalized: "DM " becomes "dm", and any kind other than dm or group becomes ""
        // and is rejected below.
        String normalizedKind = rawKind.trim().toLowerCase();
        if (!"dm".equals(normalizedKind) && !"group".equals(normalizedKind)) {
            normalizedKind = "";
        }
        String kind = normalizedKind;
        String targetId = trimOrEmpty(rawTargetId);
        String content = rawContent.trim();
        String dmId = trimOrEmpty(rawDmId);
        // dmId may stay empty; only kind, target and text are required.
        if (kind.isEmpty() || targetId.isEmpty() || content.isEmpty()) {
            throw new IllegalArgumentException("A message target and text are required.");
        }
        // The read, the duplicate check and the write happen under one lock, so concurrent
        // enqueues cannot both append or overwrite each other's changes.
        synchronized (lock) {
            ArrayList<QueuedMessage> outbox = readOutbox(apiBaseUrl);
            String clientMessageId = validId(rawClientMessageId, true);
            // Without a valid caller id, generate one that is not already queued.
            while (true) {
                String id = clientMessageId;
                if (!id.isEmpty()) {
                    break;
                }
                // On a collision the loop tries a new random UUID. Once clientMessageId is set,
                // the next pass breaks because the id is no longer empty.
                String unique = "native-message-" + UUID.randomUUID();
                boolean collision = false;
                Iterator queueIterator = outbox.iterator();
                while (true) {
                    if (!queueIterator.hasNext()) {
                        break;
                    }
                    QueuedMessage queuedItem = (QueuedMessage) queueIterator.next();
                    if (queuedItem.clientMessageId.equals(unique)) {
                        collision = true;
                        break;
                    }
                }
                if (!collision) {
                    clientMessageId = unique;
                }
            }
            // A repeat enqueue with the same client id returns the already queued entry instead of
            // adding a duplicate.
            QueuedMessage existing = null;
            Iterator queueIterator = outbox.iterator();
            while (true) {
                if (!queueIterator.hasNext()) {
                    break;
                }
                QueuedMessage queuedItem = (QueuedMessage) queueIterator.next();
                if (queuedItem.clientMessageId.equals(clientMessageId)) {
                    existing = queuedItem;
                    break;
                }
            }
            if (existing != null) {
                // A reused id must carry the same kind, target, content and quote id (the
                // accountExpectedId clamped to at least 0). The dm id is not compared.
                if (!existing.kind.equals(kind) || !existing.targetId.equals(targetId) || !existing.content.equals(content) || existing.quoteMessageId != Math.max(0, accountExpectedId)) {
                    throw new IllegalStateException("The message request identifier is already used by different content.");
                }
                // A DM first queued without a dm id gets one filled in by a later repeat enqueue.
                // Its attempts, error and timestamp are kept.
                if ("dm".equals(kind) && existing.dmId.isEmpty() && !dmId.isEmpty()) {
                    QueuedMessage completed = new QueuedMessage(existing.clientMessageId, existing.kind, existing.targetId, dmId.trim(), existing.content, existing.quoteMessageId, existing.createdAtMs, existing.attempts, existing.lastError);
                    outbox.set(outbox.indexOf(existing), completed);
                    writeOutbox(apiBaseUrl, outbox);
                    return completed;
                }
                return existing;
            }
            // The cap of 100 matches the limit that readOutbox enforces when it loads the file.
            if (outbox.size() >= 100) {
                throw new IllegalStateException("The offline message queue is full. Reconnect before sending another message.");
            }
            // A negative accountExpectedId is stored as 0, and the creation time is at least 1.
            int quoteId = Math.max(0, accountExpectedId);
            long createdAt = Math.max(1L, System.currentTimeMillis());
            QueuedMessage message = new QueuedMessage(clientMessageId, kind, targetId, dmId, content, quoteId, createdAt, 0, "");
            outbox.add(message);
            writeOutbox(apiBaseUrl, outbox);
            return message;
        }
    }

    /**
     * Builds the file name from the first 12 bytes of SHA-256 over "production:" plus the trimmed
     * key, as 24 hex characters followed by ".json". A null key counts as empty. If the digest
     * fails, the hex of String.hashCode is used instead.
     */
    public final File outboxFile(String accountExpectedId) {
        String namespace = "production:" + trimOrEmpty(accountExpectedId);
        String hash;
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(namespace.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(24);
            for (int index = 0; index < 12; index++) {
                // %02x formats each byte as two hex digits of its unsigned value, so (byte) -1
                // gives "ff".
                hex.append(String.format("%02x", bytes[index]));
            }
            hash = hex.toString();
        } catch (Exception ignored) {
            hash = Integer.toHexString(namespace.hashCode());
        }
        return new File(outboxDir, androidx.activity.SharedHelpers.appendAndBuild(new StringBuilder(), hash, ".json"));
    }

    public final ArrayList<QueuedMessage> readOutbox(String identifier) {
        ArrayList<QueuedMessage> queue = new ArrayList<>();
        File file = outboxFile(identifier);
        // A missing file is an empty queue, not an error.
        if (!file.isFile()) return queue;
        try {
            AtomicFile store = new AtomicFile(file);
            try (FileInputStream input = store.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                JSONArray array = new JSONArray(output.toString(StandardCharsets.UTF_8.name()));
                for (int index = 0; index < array.length(); index++) {
                    // One unparsable entry, or more than 100 entries, fails the whole read.
                    // Callers then get an IllegalStateException instead of a partial list that
                    // they would write back over the file.
                    QueuedMessage message = QueuedMessage.fromJson(array.optJSONObject(index));
                    if (message == null) {
                        throw new IllegalStateException("The message outbox contains an invalid entry.");
                    }
                    queue.add(message);
                }
                if (queue.size() > 100) {
                    throw new IllegalStateException("The message outbox exceeds its item limit.");
                }
                return queue;
            }
        } catch (Exception error) {
            throw new IllegalStateException("Could not read the durable message outbox.", error);
        }
    }

    /**
     * The first argument selects the file and the second is the message id. The matching entry is
     * replaced with a copy that has attempts + 1 and the new error. An unknown id writes nothing.
     */
    public final void markFailed(String rawClientMessageId, String identifier, String error) {
        String clientMessageId = validId(identifier, false);
        if (clientMessageId.isEmpty()) return;
        synchronized (lock) {
            ArrayList<QueuedMessage> outbox = readOutbox(rawClientMessageId);
            for (int index = 0; index < outbox.size(); index += 1) {
                QueuedMessage current = outbox.get(index);
                if (clientMessageId.equals(current.clientMessageId)) {
                    outbox.set(index, new QueuedMessage(current.clientMessageId, current.kind, current.targetId, current.dmId, current.content, current.quoteMessageId, current.createdAtMs, current.attempts + 1, error));
                    writeOutbox(rawClientMessageId, outbox);
                    return;
                }
            }
        }
    }

    public final void removeMessage(String rawClientMessageId, String identifier) {
        String clientMessageId = validId(identifier, false);
        if (clientMessageId.isEmpty()) {
            return;
        }
        synchronized (lock) {
            ArrayList<QueuedMessage> queue = readOutbox(rawClientMessageId);
            boolean changed = false;
            // Iterating backwards lets remove(index) run without shifting entries that have not
            // been visited yet. Every entry with this id is dropped.
            for (int index = queue.size() - 1; index >= 0; index -= 1) {
                if (clientMessageId.equals(queue.get(index).clientMessageId)) {
                    queue.remove(index);
                    changed = true;
                }
            }
            // The file is rewritten only if at least one entry was removed.
            if (changed) {
                writeOutbox(rawClientMessageId, queue);
            }
        }
    }

    public final void writeOutbox(String accountExpectedId, ArrayList<QueuedMessage> queue) {
        // isDirectory is checked again after mkdirs, because mkdirs returns false when another
        // caller created the directory in between.
        if (!outboxDir.isDirectory() && !outboxDir.mkdirs() && !outboxDir.isDirectory()) {
            throw new IllegalStateException("Could not prepare the message outbox.");
        }
        JSONArray array = new JSONArray();
        for (QueuedMessage message : queue) {
            JSONObject object = new JSONObject();
            try {
                object.put("client_message_id", message.clientMessageId).put("kind", message.kind)
                        .put("target_id", message.targetId).put("dm_id", message.dmId)
                        .put("content", message.content).put("quote_message_id", message.quoteMessageId)
                        .put("created_at_ms", message.createdAtMs).put("attempts", message.attempts)
                        .put("last_error", message.lastError);
            } catch (Exception ignored) {}
            array.put(object);
        }
        AtomicFile store = new AtomicFile(outboxFile(accountExpectedId));
        FileOutputStream output = null;
        try {
            // startWrite writes to a separate stream. finishWrite commits it, and failWrite
            // discards partial output, so the earlier queue file stays intact when a write fails.
            output = store.startWrite();
            output.write(array.toString().getBytes(StandardCharsets.UTF_8));
            store.finishWrite(output);
        } catch (Exception error) {
            if (output != null) store.failWrite(output);
            throw new IllegalStateException("Could not persist the durable message outbox.", error);
        }
    }
}
