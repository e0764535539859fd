/*
 * Sender details: count is kept non-negative, a null avatar URL becomes empty, and nickname and
 * handle are trimmed, while name is stored as given. displayName returns AI Assistant for
 * assistant senders; otherwise it returns the nickname, falling back to name when the nickname is
 * empty.
 */
package app.ui;

public final class SenderInfo {

    public final int id;
    public final String name;
    public final boolean verified;
    public final int count;
    public final boolean isAssistant;
    public final String avatarUrl;
    public final int kind;
    public final String nickname;
    public final String handle;
    /**
     * The only mutable field; both constructors leave it false.
     */
    public boolean blocked;

    public SenderInfo(int id, String name, boolean verified, int count, boolean isAssistant, String avatarUrl, int kind, String nickname, String handle) {
        this.id = id;
        this.name = name;
        this.verified = verified;
        this.count = Math.max(0, count);
        this.isAssistant = isAssistant;
        this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
        this.kind = kind;
        this.nickname = nickname == null ? "" : nickname.trim();
        this.handle = handle != null ? handle.trim() : "";
    }

    /**
     * Leaves verified, the assistant flag and count off, and nickname and handle empty.
     */
    public SenderInfo(int id, String name, int kind, String avatarUrl) {
        this(id, name, false, 0, false, avatarUrl, kind, "", "");
    }

    public final String displayName() {
        if (this.isAssistant) {
            return "AI Assistant";
        }
        String nickname = this.nickname;
        return nickname.isEmpty() ? name : nickname;
    }
}
