/*
 * Holds one token's text and statistics and normalizes the inputs on construction: text goes
 * through EchoMindRepository.normalizeGame, count is floored at 0, certainty is clamped to 0..1,
 * and null glosses become ''.
 */
package app.ui;

public final class TokenInfo {
    public final String text;
    public final int count;
    public final double certainty;
    public final String partnerGloss;
    public final String meaning;

    public TokenInfo(String text, int count, double certainty, int rank, int partner, String partnerGloss, String meaning) {
        this.text = EchoMindRepository.normalizeGame(text);
        this.count = Math.max(0, count);
        this.certainty = Math.max(0.0, Math.min(1.0, certainty));
        Math.max(0, rank);
        Math.max(0, partner);
        this.partnerGloss = partnerGloss == null ? "" : partnerGloss;
        this.meaning = meaning == null ? "" : meaning;
    }
}
