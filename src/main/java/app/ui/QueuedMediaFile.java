/*
 * A queued post media file that round-trips through JSON. toJson writes the stored name, file
 * name, MIME type and size. fromJson validates those fields and rebuilds the record, creating the
 * File from the stored name under the directory it is given.
 */
package app.ui;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class QueuedMediaFile {
    public final String storedName;
    public final String fileName;
    public final String mimeType;
    public final File file;
    public final long sizeBytes;

    public QueuedMediaFile(String storedName1, String fileName1, String mimeType1, File file1, long sizeBytes1) {
        storedName = storedName1;
        fileName = fileName1;
        mimeType = mimeType1;
        file = file1;
        sizeBytes = sizeBytes1;
    }

    public final JSONObject toJson() {
        JSONObject item = new JSONObject();
        try {
            // The File path itself is not written; fromJson builds it again from stored_name and
            // the directory.
            item.put("stored_name", storedName)
                    .put("file_name", fileName)
                    .put("mime_type", mimeType)
                    .put("size_bytes", sizeBytes);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException("Could not serialize queued group media file.", e);
        }
        return item;
    }

    /**
     * A queued post file stored as "image" or "audio-N" under dir, with a name, a type and a
     * positive size; null for anything else.
     */
    public static QueuedMediaFile fromJson(JSONObject item, File dir) {
        if (item == null) return null;
        String storedName = EchoMindRepository2.trimOrEmpty(item.optString("stored_name", ""));
        String fileName = EchoMindRepository2.trimOrEmpty(item.optString("file_name", ""));
        String mimeType = EchoMindRepository2.trimOrEmpty(item.optString("mime_type", ""));
        long sizeBytes = item.optLong("size_bytes", 0L);
        // String.matches needs the whole name to fit: "image" and "audio-3" pass, while "audio-",
        // "image2" and "video" return null, as do a missing name or type and a size of 0.
        if (!storedName.matches("image|audio-[0-9]+") || fileName.isEmpty() || mimeType.isEmpty() || sizeBytes <= 0L) return null;
        return new QueuedMediaFile(storedName, fileName, mimeType, new File(dir, storedName), sizeBytes);
    }
}
