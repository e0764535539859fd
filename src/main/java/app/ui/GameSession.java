/*
 * Holds the rounds and word lists of one deck. fromJson rebuilds a deck from its cached JSON,
 * defaulting missing languages and rejecting a deck with no rounds. The constructor swaps each
 * null list for a new empty list but keeps a non-null list as the same instance, so the caller and
 * the session share it.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A prepared round set for one room and language direction. Null lists become empty lists, so a
 * deck always writes both round lists to the cache.
 */
public final class GameSession {
    public final GameConfig room;
    public final String questionLanguage;
    public final String answerLanguage;
    public final List<WordPair> blossomRounds;
    public final List<TokenQuestion> syntaxRounds;
    public final List<String> disturbanceTerms;
    public final List<String> baseWords;

    public GameSession(GameConfig room, String questionLanguage, String answerLanguage, List<WordPair> blossomRounds,
                       List<TokenQuestion> syntaxRounds, List<String> disturbanceTerms, List<String> baseWords) {
        this.room = room;
        this.questionLanguage = questionLanguage;
        this.answerLanguage = answerLanguage;
        this.blossomRounds = blossomRounds == null ? new ArrayList<>() : blossomRounds;
        this.syntaxRounds = syntaxRounds == null ? new ArrayList<>() : syntaxRounds;
        this.disturbanceTerms = disturbanceTerms == null ? new ArrayList<>() : disturbanceTerms;
        this.baseWords = baseWords == null ? new ArrayList<>() : baseWords;
    }

    /** Reads a cached deck; a deck without rounds throws, so it is built again. */
    public static GameSession fromJson(JSONObject o) {
        ArrayList<WordPair> blossom = new ArrayList<>();
        JSONArray words = o.optJSONArray("blossom_rounds");
        // The null check runs on each pass. A missing array yields zero rounds, and entries that
        // are not objects are skipped.
        for (int i = 0; words != null && i < words.length(); i++) {
            JSONObject pair = words.optJSONObject(i);
            // A missing question or answer becomes an empty string, so a pair can be blank.
            if (pair != null) blossom.add(new WordPair(pair.optString("question"), pair.optString("answer")));
        }
        ArrayList<TokenQuestion> syntax = new ArrayList<>();
        JSONArray sentences = o.optJSONArray("syntax_rounds");
        for (int i = 0; sentences != null && i < sentences.length(); i++) {
            JSONObject round = sentences.optJSONObject(i);
            if (round != null) syntax.add(TokenQuestion.fromJson(round));
        }
        // For example, if both arrays are missing or hold only non-objects, this throws. A single
        // valid pair of either kind is enough.
        if (blossom.isEmpty() && syntax.isEmpty()) throw new IllegalStateException("The cached deck has no rounds.");
        // The room comes from an object that may be null. The question language defaults to "en"
        // and the answer language to "ja" when their keys are absent.
        return new GameSession(GameConfig.fromJson(o.optJSONObject("room")), o.optString("question_language", "en"),
                o.optString("answer_language", "ja"), blossom, syntax,
                EchoMindRepository.parseStringList(o.optJSONArray("disturbance_terms")),
                EchoMindRepository.parseStringList(o.optJSONArray("base_words")));
    }
}
