package app.ui;

import org.json.JSONArray;

/**
 * One AI chat message: the user's own (mine) or EchoMind's. queued marks an own message not yet
 * confirmed by the server; serverId is 0 until it is.
 */
public final class AiMessageRef {
    public final String id;
    public final int serverId;
    public final boolean mine;
    public final String content;
    public final String time;
    public final String voiceModel;
    public final boolean queued;
    public final String clientMessageId;
    public final String audioUrl;
    public final JSONArray enhancements;

    public AiMessageRef(String id, int serverId, boolean mine, String content, String time, String voiceModel, boolean queued, String clientMessageId, String audioUrl, JSONArray enhancements) {
        this.id = id;
        this.serverId = serverId;
        this.mine = mine;
        this.content = content == null ? "" : content;
        this.time = time == null ? "" : time;
        this.voiceModel = voiceModel == null ? "" : voiceModel;
        this.queued = queued;
        this.clientMessageId = clientMessageId == null ? "" : clientMessageId;
        this.audioUrl = audioUrl == null ? "" : audioUrl;
        this.enhancements = enhancements;
    }
}
