package app.ui;

import java.io.File;

/**
 * Group media copied into a staging directory, before it is published under its message id.
 */
public final class StagedGroupMedia {
    public final String storedName;
    public final String fileName;
    public final String mimeType;
    public final long sizeBytes;

    public StagedGroupMedia(String storedName, String fileName, String mimeType, long sizeBytes) {
        this.storedName = storedName;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.sizeBytes = sizeBytes;
    }

    /** The queued file once the staging directory has been renamed to dir. */
    public final QueuedMediaFile toQueued(File dir) {
        return new QueuedMediaFile(storedName, fileName, mimeType, new File(dir, storedName), sizeBytes);
    }
}
