/*
 * Immutable auto-accept options, normalized once in the constructor and serialized to a JSON
 * object with snake_case keys.
 */
package app.ui;

import org.json.JSONObject;

public final class AutoAcceptSettings {
    public final int maxUses;
    public final String language;
    public final boolean autoFriend;
    public final boolean autoGroup;
    public final String groupName;
    public final String autoGroupId;

    public AutoAcceptSettings(int maxUses, String language, boolean autoFriend, boolean autoGroup, String groupName, String autoGroupId) {
        // Clamps to the range 0..1000, so 1500 becomes 1000 and -3 becomes 0.
        this.maxUses = Math.max(0, Math.min(1000, maxUses));
        // Falls back to "english" when the cleaned value is empty.
        this.language = EchoMindRepository.cleanField(language).isEmpty() ? "english" : EchoMindRepository.cleanField(language);
        this.autoFriend = autoFriend;
        this.autoGroup = autoGroup;
        this.groupName = EchoMindRepository.cleanField(groupName);
        // The group id is kept only when autoGroup is on; otherwise it is stored as an empty
        // string.
        this.autoGroupId = autoGroup ? EchoMindRepository.cleanField(autoGroupId) : "";
    }

    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            // Any exception thrown while filling the object is ignored, so the object returned may
            // be only partly filled.
            out.put("max_uses", maxUses)
                    .put("language", language)
                    .put("auto_friend", autoFriend)
                    .put("auto_group", autoGroup)
                    .put("group_name", groupName)
                    .put("auto_group_id", autoGroupId);
        } catch (Exception ignored) {
        }
        return out;
    }
}
