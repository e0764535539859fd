/*
 * Holds one chat message built from parsed values. The constructor trims text and title and maps
 * every role but user to assistant. Null name, reference list and attachment list become empty
 * defaults. The three-argument form builds a message with empty text and title and an empty
 * metadata map.
 */
package app.agent.ui;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import androidx.activity.result.d_2;

public final class ChatMessage {
    public final String text;
    public final String role;
    public final String name;
    public final String channel;
    public final String title;
    public final List references;
    public final List attachments;
    public final Map metadata;
    /** The results a reply carries (d_2 kind 10, see d_2.parseResults); set after the message is read. */
    public List results = Collections.EMPTY_LIST;

    public ChatMessage(String text, String role, String name, String channel, String replyTo, String reactionTarget, List reactions, List attachments, Map metadata) {
        // text and reactionTarget are trimmed with no null check, so both must be non-null.
        this.text = text.trim();
        // e.g. role "system" or null becomes "assistant".
        this.role = !"user".equals(role) ? "assistant" : "user";
        this.name = name == null ? "" : name;
        d_2.normalizeMode(channel);
        this.channel = d_2.trimOrEmpty(replyTo);
        this.title = reactionTarget.trim();
        this.references = reactions == null ? Collections.EMPTY_LIST : reactions;
        this.attachments = attachments == null ? Collections.EMPTY_LIST : attachments;
        this.metadata = metadata;
    }

    public ChatMessage(String role, String name, List attachments) {
        this("", role, name, "chat", "", "", Collections.EMPTY_LIST, attachments, Collections.EMPTY_MAP);
    }
}
