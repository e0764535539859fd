/*
 * Holds a word-order question as question tokens, answer words and distractor words. fromJson
 * parses answers and distractors with WordEntry.parse and drops blank words. Question tokens are
 * parsed with CallSummary.parseStringList. toJson writes each word back as a word/pronunciation
 * object, so a round trip keeps only the entries that survived parsing.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TokenQuestion {
    /**
     * Raw lists: the answer and distractor lists hold WordEntry items, which toJson casts.
     */
    public final List questionTokens;
    public final List answerTokens;
    public final List distractors;

    public TokenQuestion(ArrayList questionTokens, ArrayList answerTokens, ArrayList distractors) {
        this.questionTokens = questionTokens;
        this.answerTokens = answerTokens;
        this.distractors = distractors;
    }

    public static TokenQuestion fromJson(JSONObject item) {
        ArrayList result = new ArrayList();
        ArrayList wrongValues = new ArrayList();
        JSONArray answerArray = item.optJSONArray("answer_tokens");
        JSONArray distractorsArray = item.optJSONArray("distractors");
        int i = 0;
        // A missing array leaves the list empty; the null test is repeated on each pass.
        while (answerArray != null && i < answerArray.length()) {
            int index = i;
            i++;
            WordEntry token = WordEntry.parse(answerArray.opt(index));
            // Blank words are dropped, so three input entries with one blank give two tokens.
            if (!token.word.trim().isEmpty()) {
                result.add(token);
            }
        }
        i = 0;
        while (distractorsArray != null && i < distractorsArray.length()) {
            int index = i;
            i++;
            WordEntry token = WordEntry.parse(distractorsArray.opt(index));
            if (!token.word.trim().isEmpty()) {
                wrongValues.add(token);
            }
        }
        JSONArray questionArray = item.optJSONArray("question_tokens");
        return new TokenQuestion(CallSummary.parseStringList(questionArray), result, wrongValues);
    }

    public final JSONObject toJson() {
        JSONObject item = new JSONObject();
        try {
            // The question tokens are written as they are, without per-item conversion.
            item.put("question_tokens", new JSONArray(this.questionTokens));
            JSONArray answerArray = new JSONArray();
            Iterator tokenIterator = this.answerTokens.iterator();
            while (tokenIterator.hasNext()) {
                WordEntry answerEntry = (WordEntry) tokenIterator.next();
                JSONObject answerJson = new JSONObject();
                try {
                    answerJson.put("word", answerEntry.word);
                    answerJson.put("pronunciation", answerEntry.pronunciation);
                } catch (Exception e) {
                    // Entries that cannot be stored are skipped.
                }
                // The entry is appended even when a put failed, so the array keeps one object per
                // token.
                answerArray.put(answerJson);
            }
            JSONArray distractorsArray = new JSONArray();
            tokenIterator = this.distractors.iterator();
            while (tokenIterator.hasNext()) {
                WordEntry nestedWrongEntry = (WordEntry) tokenIterator.next();
                JSONObject distractorJson = new JSONObject();
                try {
                    distractorJson.put("word", nestedWrongEntry.word);
                    distractorJson.put("pronunciation", nestedWrongEntry.pronunciation);
                } catch (Exception e) {
                    // Entries that cannot be stored are skipped.
                }
                distractorsArray.put(distractorJson);
            }
            item.put("answer_tokens", answerArray);
            item.put("distractors", distractorsArray);
        } catch (Exception e) {
            // Return whatever was built so far.
        }
        return item;
    }

}
