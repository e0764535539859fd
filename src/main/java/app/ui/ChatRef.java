package app.ui;

/**
 * One AI chat conversation as the local list keeps it.
 */
public final class ChatRef {
    public final int messageCount;
    public final String id;
    public final String title;
    public final String updatedAt;

    public ChatRef(int messageCount, String id, String title, String updatedAt) {
        this.messageCount = messageCount;
        this.id = id;
        this.title = title;
        this.updatedAt = updatedAt;
    }
}
