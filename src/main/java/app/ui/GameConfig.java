/*
 * Immutable game session settings, with the same keys read by fromJson and written by toJson. The
 * constructor normalizes every input: ids are trimmed or defaulted, game and difficulty go through
 * EchoMindRepository, and rounds are clamped.
 */
package app.ui;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameConfig {
    public final String sessionId;
    public final String gameType;
    public final String difficulty;
    public final int roundCount;
    public final String dmId;
    public final String groupId;
    public final boolean solo;
    public final ArrayList<String> baseWords;
    public GameConfig(String id, String game, String difficulty, int rounds, String dmId,
                      String groupId, boolean solo, ArrayList<String> baseWords) {
        // A null id becomes "" so later string calls on these fields never see null.
        sessionId = id == null ? "" : id.trim();
        gameType = EchoMindRepository.normalizeGame(game);
        this.difficulty = EchoMindRepository.normalizeDifficulty(difficulty);
        // Clamps to 1..20. For example 0 becomes 1 and 50 becomes 20.
        roundCount = Math.max(1, Math.min(20, rounds));
        this.dmId = dmId == null ? "" : dmId.trim();
        this.groupId = groupId == null ? "" : groupId.trim();
        this.solo = solo;
        // The list is copied, so later changes to the caller's list do not reach this config.
        this.baseWords = new ArrayList<>(baseWords);
    }
    public static GameConfig fromJson(JSONObject o) {
        JSONObject x = o == null ? new JSONObject() : o;
        return new GameConfig(x.optString("id", ""), x.optString("game", "blossom"),
                x.optString("difficulty", "normal"),
                x.optInt("rounds", "syntaxkata".equals(x.optString("game")) ? 1 : 5),
                x.optString("dm_id", ""), x.optString("group_id", ""),
                x.optBoolean("solo", false), EchoMindRepository.parseStringList(x.optJSONArray("base_words")));
    }
    public final JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", sessionId); o.put("game", gameType); o.put("difficulty", difficulty);
            o.put("rounds", roundCount); o.put("dm_id", dmId); o.put("group_id", groupId);
            o.put("solo", solo); o.put("base_words", new JSONArray(baseWords));
        } catch (Exception ignored) {}
        return o;
    }
}
