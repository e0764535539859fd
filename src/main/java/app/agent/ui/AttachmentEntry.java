/*
 * Pairs a name with an Attachment, both stored exactly as given with no null checks.
 */
package app.agent.ui;

public final class AttachmentEntry {
    public final String name;
    public final Attachment attachment;

    public AttachmentEntry(String name, Attachment attachment) {
        this.name = name;
        this.attachment = attachment;
    }
}
