package app.agent.ui;

import java.io.File;

/**
 * One input of a queued audio message. blob names its private copy in the outbox, and
 * attachmentId is filled once the server admitted it.
 */
public final class AttachmentPayload {
    public final File file;
    public final String name;
    public final String mime;
    public final long size;
    public final String uploadId;
    public String attachmentId;
    public String blob = "";
    public boolean uploadAttempted;

    public AttachmentPayload(File file, String name, String mime, long size, String uploadId, String attachmentId) {
        this.file = file;
        this.name = name;
        this.mime = mime;
        this.size = size;
        this.uploadId = uploadId;
        this.attachmentId = attachmentId == null ? "" : attachmentId;
    }
}
