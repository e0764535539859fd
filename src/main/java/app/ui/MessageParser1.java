package app.ui;

import java.util.ArrayList;

/** One friend's cached DM thread while sync events are merged into it. */
public final class MessageParser1 {
    public final int friendId;
    public final String key;
    public final ArrayList messages;
    public String dmId = "";
    public boolean changed;

    public MessageParser1(int friendId, String key, ArrayList messages) {
        this.friendId = friendId;
        this.key = key;
        this.messages = messages == null ? new ArrayList() : messages;
    }
}
