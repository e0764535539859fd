/*
 * Immutable description of an attached media file, with size in bytes and duration in seconds.
 */
package app.ui;

public final class MediaAttachment {
    public final String fileName;
    public final String mimeType;
    public final String storedName;
    public final long sizeBytes;
    public final double durationSeconds;

    public MediaAttachment(String fileName1, String mimeType1, String storedName1, long sizeBytes1, double durationSeconds1) {
        // Null inputs are replaced: fileName becomes "file" and mimeType and storedName become
        // empty, so none of the three fields is null.
        fileName = fileName1 == null ? "file" : fileName1;
        mimeType = mimeType1 == null ? "" : mimeType1;
        storedName = storedName1 == null ? "" : storedName1;
        sizeBytes = sizeBytes1;
        durationSeconds = durationSeconds1;
    }
}
