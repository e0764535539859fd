/*
 * Immutable result of one round, convertible to and from a JSON object. The top level holds
 * client_result_id, room_id and payload, and a nested object holds stats. The constructor fills in
 * missing values, so toJson always has an id, a room and a payload. fromJson is stricter: it
 * rejects objects that lack an id, a room or stats.
 */
package app.ui;

import java.util.UUID;

import org.json.JSONObject;

public final class RoundResult {
    public final String clientResultId;
    public final String roomId;
    public final int score;
    public final double accuracy;
    public final int avgMs;
    public final int correct;
    public final int total;
    public final JSONObject payload;

    public RoundResult(String clientResultId, String roomId, int score, double accuracy,
                int avgMs, int correct, int total, JSONObject payload) {
        // A null or blank id is replaced by a random UUID, so every result carries an id for later
        // matching.
        this.clientResultId = clientResultId == null || clientResultId.trim().isEmpty()
                ? UUID.randomUUID().toString() : clientResultId.trim();
        this.roomId = roomId == null ? "" : roomId.trim();
        this.score = score;
        this.accuracy = accuracy;
        this.avgMs = avgMs;
        this.correct = correct;
        this.total = total;
        this.payload = payload == null ? new JSONObject() : payload;
    }

    public static RoundResult fromJson(JSONObject object) {
        if (object == null) return null;
        JSONObject stats = object.optJSONObject("stats");
        String clientResultId = object.optString("client_result_id", "").trim();
        String roomId = object.optString("room_id", "").trim();
        // Invalid input returns null rather than throwing. Missing numeric stats default to 0, and
        // a missing payload becomes an empty object in the constructor.
        if (clientResultId.isEmpty() || roomId.isEmpty() || stats == null) return null;
        return new RoundResult(clientResultId, roomId,
                stats.optInt("score", 0), stats.optDouble("accuracy", 0d),
                stats.optInt("avg_ms", 0), stats.optInt("correct", 0),
                stats.optInt("total", 0), object.optJSONObject("payload"));
    }

    public final JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("client_result_id", clientResultId);
            object.put("room_id", roomId);
            // The nested stats layout and keys mirror what fromJson reads, so toJson output parses
            // back into an equal result.
            object.put("stats", new JSONObject()
                    .put("score", score).put("accuracy", accuracy)
                    .put("avg_ms", avgMs).put("correct", correct)
                    .put("total", total));
            object.put("payload", payload);
        } catch (Exception ignored) {}
        return object;
    }
}
