/*
 * Pairs trimmed text with an optional attachment; getLabel returns the attachment id, or an empty
 * string when there is none.
 */
package app.agent.ui;

public final class SenderLabel {
    public final String text;
    public final Attachment sender;

    public SenderLabel(String text, Attachment sender) {
        this.text = text.trim();
        this.sender = sender;
    }

    public final String getLabel() {
        Attachment sender = this.sender;

        if (sender == null) {
            return "";
        }
        return sender.id;
    }
}
