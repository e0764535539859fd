/*
 * Two-level bitmap cache scoped to one account. Memory entries are keyed userKey|sha256(url), and
 * disk files live at directory/userKey/sha256(url).bin. A lock guards userKey, userName and
 * generation; snapshot copies them, and once clear or switchUser bumps generation, isCurrent and
 * putIfCurrent reject holders of older snapshots. In-flight loads are FutureTasks kept in tasks
 * under the same memory key, and they are cancelled on clear, on removeEntry and, by key prefix,
 * on a user switch.
 */
package app.ui;

import android.graphics.Bitmap;

import androidx.activity.SharedHelpers;

import art.lazying.echomind.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

public final class ImageCache {
    public final File directory;
    /**
     * The memory tier is built with a 24 MiB argument and is evicted whole when the user changes
     * or on clear.
     */
    public final BitmapCache memoryCache = new BitmapCache(24 * 1024 * 1024);
    public final long maxBytes = Math.max(1L, 128L * 1024L * 1024L);
    public final int maxEntries = Math.max(1, 512);
    public final long maxDiskBytes = Math.max(1L, 20L * 1024L * 1024L);
    /**
     * Maps a memory key to its in-flight FutureTask; compound updates synchronize on the map
     * itself.
     */
    public final ConcurrentHashMap tasks = new ConcurrentHashMap();
    public final Object lock = new Object();
    public String userKey = "anonymous";
    public String userName = "";
    /**
     * Incremented by clear, and by switchUser when the key changes; a snapshot carrying a
     * different value is stale.
     */
    public long generation = 1L;

    public ImageCache(MainActivity activity) {
        File cacheRoot = new File(activity.getApplicationContext().getCacheDir(), "native_images");
        if (activity.getApplicationContext() == null) {
            throw new IllegalArgumentException("Application context is unavailable");
        }
        directory = cacheRoot;
        if (!(directory.isDirectory())) {
            directory.mkdirs();
        }
    }

    /**
     * Depth-first: children are deleted before their parent, because File.delete does not remove
     * non-empty directories. Null or missing files are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }
    }

    /**
     * Returns the lower-case hex of the UTF-8 SHA-256 digest, 64 characters long. If the digest is
     * unavailable, it falls back to the hex of String.hashCode.
     */
    public static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(input.hashCode());
        }
    }

    public static boolean isUsable(Bitmap bitmap) {
        return bitmap != null && !(bitmap.isRecycled());
    }

    /**
     * Stores the bitmap only if the snapshot's generation and user key still match. The check runs
     * under the lock so clear or switchUser cannot change them in between; the return value says
     * whether it stored.
     */
    public final boolean putIfCurrent(CompanionHudSender key, String cacheKey, Bitmap bitmap) {
        synchronized (lock) {
            if (key.lastSentMillis == generation && key.lastText.equals(userKey)) {
                memoryCache.put(cacheKey, bitmap);
                return true;
            }
        }
        return false;
    }

    public final void cancelAllTasks() {
        synchronized (tasks) {
            for (Object o : tasks.values()) {
                FutureTask task = (FutureTask) o;
                task.cancel(true);
            }
            tasks.clear();
        }
    }

    public final void clear() {
        synchronized (lock) {
            // Bumping generation first makes every earlier snapshot stale before tasks are
            // cancelled and files are removed.
            generation++;
            userKey = "anonymous";
            userName = "";
            memoryCache.evictAll();
        }
        cancelAllTasks();
        // Deletes every user's subfolder, then recreates the empty root.
        deleteRecursively(directory);
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
    }

    /**
     * The disk key of an image URL, as removeEntry computes it.
     */
    public static String normalizeUrl(String url) {
        return sha256Hex(url == null ? "" : url.trim());
    }

    /**
     * Loads an image into the caches ahead of use, on the calling thread. Blank URLs and images
     * already held or loading are skipped.
     */
    public final void prefetch(String url) {
        String value = url == null ? "" : url.trim();
        if (value.isEmpty()) {
            return;
        }
        CompanionHudSender scope = snapshot();
        String diskKey = normalizeUrl(value);
        String memoryKey = scope.lastText + "|" + diskKey;
        if (memoryCache.get(memoryKey) == null && !tasks.containsKey(memoryKey)) {
            new ImageLoadTask(this, value, diskKey, memoryKey, scope).call();
        }
    }

    public final void removeEntry(String key) {
        String value = key == null ? "" : key.trim();
        if (value.isEmpty()) {
            return;
        }
        CompanionHudSender sender = snapshot();
        String pathHash = sha256Hex(value);
        String sourceKey = sender.lastText + "|" + pathHash;
        memoryCache.remove(sourceKey);
        synchronized (tasks) {
            FutureTask task = (FutureTask) tasks.remove(sourceKey);
            if (task != null) task.cancel(true);
        }
        // The file removed is directory/<current userKey>/<hash>.bin, so another user's copy of
        // the same URL stays.
        new File(new File(directory, sender.lastText), SharedHelpers.concat(pathHash, ".bin")).delete();
    }

    public final boolean isCurrent(CompanionHudSender key) {
        synchronized (lock) {
            if (key.lastSentMillis == generation) {
                return key.lastText.equals(userKey);
            }
        }
        return false;
    }

    public final CompanionHudSender snapshot() {
        synchronized (lock) {
            return new CompanionHudSender(userKey, userName, generation, 0);
        }
    }

    /**
     * Account names are trimmed and hashed with SyncDatabase.hashAccount; an unchanged key only
     * updates userName and cancels nothing.
     */
    public final void switchUser(String account) {
        String name = account == null ? "" : account.trim();
        String nextKey = SyncDatabase.hashAccount(name);
        String previous = "";
        synchronized (lock) {
            if (!nextKey.equals(userKey)) {
                previous = userKey;
                generation++;
                userKey = nextKey;
                memoryCache.evictAll();
            }
            userName = name;
        }
        // previous is empty when the key did not change, so there are no stale tasks to cancel.
        if (previous.isEmpty()) return;
        String prefix = previous + "|";
        synchronized (tasks) {
            // Only tasks whose memory key starts with the old key plus | are removed and
            // cancelled.
            for (Map.Entry entry : (Set<Map.Entry>) tasks.entrySet()) {
                String taskKey = (String) entry.getKey();
                if (taskKey.startsWith(prefix)) {
                    FutureTask task = (FutureTask) tasks.remove(taskKey);
                    if (task != null) task.cancel(true);
                }
            }
        }
    }
}
