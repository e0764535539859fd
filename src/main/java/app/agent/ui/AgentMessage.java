package app.agent.ui;

import java.io.File;
import java.util.UUID;

/**
 * A local file or recording waiting in the composer. Its private copy is file, named messageId;
 * senderLabel is set once the upload was accepted, and uploadId keeps retried uploads idempotent.
 */
public final class AgentMessage {
    public final File file;
    public final String name;
    public final String mimeType;
    public final long size;
    public final String text;
    public final String messageId;
    public final String uploadId = "upload_" + UUID.randomUUID().toString().replace("-", "");
    public SenderLabel senderLabel;

    public AgentMessage(String messageId, File file, String name, String mimeType, long size, String text) {
        this.messageId = messageId;
        this.file = file;
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
        this.text = text;
    }
}
