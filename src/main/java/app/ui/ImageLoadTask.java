/*
 * Loads one bitmap off the main thread through three tiers: the shared memory LRU cache, a
 * per-bucket disk file, then an HTTP download. A fresh disk hit is returned directly. A stale or
 * missing one triggers a download, which is decoded, written to disk, and followed by trimming the
 * bucket before the bitmap is published to memory. The request object supplies the bucket name and
 * session id. The cache's isCurrent and putIfCurrent checks against it keep results for a
 * superseded request from being returned or stored.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.system.Os;
import android.util.LruCache;

import androidx.activity.SharedHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.Callable;

public final class ImageLoadTask implements Callable {
    public final ImageCache cache;
    public final String url;
    public final String diskKey;
    public final String memoryKey;
    public final CompanionHudSender request;

    public ImageLoadTask(ImageCache cache, String url, String diskKey, String memoryKey, CompanionHudSender request) {
        this.cache = cache;
        this.url = url;
        this.diskKey = diskKey;
        this.memoryKey = memoryKey;
        this.request = request;
    }

    @Override
    public final Object call() {
        long maxDiskBytes = this.cache.maxDiskBytes;
        LruCache memoryCache = this.cache.memoryCache;
        String memoryKey = this.memoryKey;
        // A usable memory hit skips both disk and network.
        Bitmap bitmap = (Bitmap) memoryCache.get(memoryKey);
        if (ImageCache.isUsable(bitmap)) {
            return bitmap;
        }
        CompanionHudSender companionHudSender = this.request;
        // Disk files are grouped in a subdirectory named by the request's lastText, with one .bin
        // file per disk key.
        File bucketDir = new File(cache.directory, companionHudSender.lastText);
        File cacheFile = new File(bucketDir, SharedHelpers.concat(diskKey, ".bin"));
        Bitmap decodedBitmap = null;
        // Only non-empty files within the disk limit are decoded. A file that fails to decode is
        // deleted unless the thread was interrupted, because then the failure may come from the
        // interruption rather than from the file.
        if (cacheFile.isFile() && cacheFile.length() > 0 && cacheFile.length() <= maxDiskBytes) {
            decodedBitmap = AppUtils.decodeSampledBitmap(new FileInputSource(cacheFile, 2));
            if (!ImageCache.isUsable(decodedBitmap)) {
                if (!Thread.currentThread().isInterrupted()) {
                    cacheFile.delete();
                }
                decodedBitmap = null;
            }
        }
        boolean usable = ImageCache.isUsable(decodedBitmap);
        String url = this.url;
        if (usable) {
            long max = Math.max(0L, cacheFile.lastModified());
            // A zero modification time means the age is unknown, so the file is treated as stale
            // and a download is attempted.
            if (max > 0) {
                // Avatars and logos are refreshed hourly, other images after 30 days.
                String lowerUrl = url.toLowerCase();
                // For example, a logo file written two hours ago exceeds 3600000 ms and is
                // refetched, while a photo of the same age is returned from disk.
                long maxAge = !lowerUrl.contains("avatar") && !lowerUrl.contains("logo") ? 2592000000L : 3600000L;
                if (System.currentTimeMillis() - max <= maxAge) {
                    return cache.putIfCurrent(companionHudSender, memoryKey, decodedBitmap) ? decodedBitmap : null;
                }
            }
        }
        // The request's context holds the session id, and it is only attached when the URL has the
        // configured host's origin.
        String sessionId = (String) companionHudSender.context;
        byte[] bytes = null;
        byte[] responseBytes;
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(true);
            connection.setRequestProperty("Accept", "image/*");
            if (!sessionId.isEmpty() && ServerConfig.hostConfig.isSameOrigin(Uri.parse(url))) {
                connection.setRequestProperty("X-Session-Id", sessionId);
            }
            boolean success = true;
            if (connection instanceof HttpURLConnection) {
                int responseCode = ((HttpURLConnection) connection).getResponseCode();
                // Non-HTTP connections count as successful; HTTP responses need a 2xx status.
                success = responseCode >= 200 && responseCode < 300;
            }
            if (success) {
                long contentLength = connection.getContentLength();
                // An unknown length of -1 passes this check, so the read loop enforces the limit
                // as bytes arrive.
                if (contentLength <= maxDiskBytes) {
                    InputStream inputStream = connection.getInputStream();
                    byte[] received = null;
                    try {
                        // Presized to the declared length when it is known and fits an int,
                        // otherwise 32 KB.
                        ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength > 0 && contentLength <= 2147483647L ? (int) contentLength : 32768);
                        try {
                            byte[] buffer = new byte[16384];
                            int total = 0;
                            boolean complete = true;
                            int read;
                            while ((read = inputStream.read(buffer)) >= 0) {
                                // Give up when the task is cancelled or the body grows past the limit.
                                if (Thread.currentThread().isInterrupted()) {
                                    complete = false;
                                    break;
                                }
                                total += read;
                                if (total > maxDiskBytes) {
                                    complete = false;
                                    break;
                                }
                                out.write(buffer, 0, read);
                            }
                            // A cancelled or oversized read leaves received null, which later
                            // falls back to the disk bitmap.
                            if (complete) {
                                received = out.toByteArray();
                            }
                        } catch (Throwable error) {
                            try {
                                out.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                            throw error;
                        }
                        out.close();
                    } catch (Throwable error) {
                        try {
                            inputStream.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                    inputStream.close();
                    bytes = received;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        // With no download, the stale disk bitmap decoded earlier is returned instead, provided
        // the request is still current.
        if (bytes == null) {
            return ImageCache.isUsable(decodedBitmap)
                    && cache.putIfCurrent(companionHudSender, memoryKey, decodedBitmap) ? decodedBitmap
                    : null;
        }
        responseBytes = bytes;
        // Currency is checked before and after decoding, so work for a superseded request stops
        // early and its result is neither written nor stored.
        if (!cache.isCurrent(companionHudSender)) {
            return null;
        }
        Bitmap downloaded = AppUtils.decodeSampledBitmap(new ByteArraySource(0, responseBytes));
        if (!ImageCache.isUsable(downloaded) || !cache.isCurrent(companionHudSender)) {
            return null;
        }
        if (!bucketDir.isDirectory()) {
            bucketDir.mkdirs();
        }
        // Write to a temporary file first, then move it into place.
        File temporaryFile = new File(cacheFile.getParentFile(), cacheFile.getName() + "."
                + Thread.currentThread().getId() + ".tmp");
        // The temporary name includes the thread id, so concurrent writers of the same key use
        // different files. The data is synced before the rename, so the final file is not seen
        // half written.
        try {
            FileOutputStream out = new FileOutputStream(temporaryFile);
            try {
                out.write(responseBytes);
                out.flush();
                out.getFD().sync();
                Os.rename(temporaryFile.getAbsolutePath(), cacheFile.getAbsolutePath());
                cacheFile.setLastModified(System.currentTimeMillis());
            } catch (Throwable error) {
                try {
                    out.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            out.close();
        } catch (Exception ignored) {
        } finally {
            // Removes any temporary file left by a failed write or rename; after a successful
            // rename it no longer exists.
            if (temporaryFile.exists()) {
                temporaryFile.delete();
            }
        }
        // Trim the bucket in sorted order until it fits the entry and size limits.
        File[] files = bucketDir.listFiles(new BinFileFilter(5));
        if (files != null && files.length != 0) {
            Arrays.sort(files, new FileAgeComparator(3));
            // Files are deleted from the start of the sorted array until both the entry count and
            // the byte total fit the cache limits, and a failed delete leaves both counters
            // unchanged. For example, 12 files against a maxEntries of 10, with bytes already
            // within limit, lose the first two.
            long total = 0;
            for (File file : files) {
                total += Math.max(0L, file.length());
            }
            int count = files.length;
            for (File file : files) {
                if (count <= cache.maxEntries && total <= cache.maxBytes) {
                    break;
                }
                long max2 = Math.max(0L, file.length());
                if (file.delete()) {
                    count--;
                    total -= max2;
                }
            }
        }
        // If the request went stale meanwhile, the new disk file is removed and null is returned,
        // so a superseded request leaves no cache entry.
        if (cache.putIfCurrent(companionHudSender, memoryKey, downloaded)) {
            return downloaded;
        }
        cacheFile.delete();
        return null;
    }
}
