/*
 * Describes one upload part: file name and MIME type are trimmed, with a null or blank value
 * replaced by "upload" or "application/octet-stream", while name and source are stored as given.
 */
package app.ui;

public final class UploadSpec {
    public final String name;
    public final String fileName;
    public final String mimeType;
    public final InputSource source;

    public UploadSpec(String name, String fileName, String mimeType, InputSource source) {
        this.name = name;
        this.fileName = fileName != null && !fileName.trim().isEmpty() ? fileName.trim() : "upload";
        this.mimeType = mimeType != null && !mimeType.trim().isEmpty() ? mimeType.trim() : "application/octet-stream";
        this.source = source;
    }
}
