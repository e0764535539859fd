package app.agent.ui;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One audio message in the AudioOutbox queue, with its send state. retries maps an attachment id
 * to the request id of a transcription retry still to be sent.
 */
public final class MessageItem {
    public final String id;
    public final String thread;
    public final String content;
    public final long createdAt;
    public final ArrayList<AttachmentPayload> inputs;
    public boolean accepted;
    public boolean cancel;
    public boolean paused;
    public String state = "queued";
    public String taskId = "";
    public int revision;
    public JSONObject retries = new JSONObject();
    public final ArrayList<String> retryAttachmentIds = new ArrayList<>();

    public MessageItem(String id, String thread, String content, long createdAt, ArrayList<AttachmentPayload> inputs) {
        this.id = id;
        this.thread = thread;
        this.content = content;
        this.createdAt = createdAt;
        this.inputs = inputs;
    }

    /**
     * The admitted attachment ids in input order; inputs not yet admitted are left out.
     */
    public final ArrayList<String> attachmentIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (AttachmentPayload input : inputs) if (!input.attachmentId.isEmpty()) ids.add(input.attachmentId);
        return ids;
    }
}
