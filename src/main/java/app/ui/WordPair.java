package app.ui;

/** One blossom round: the word shown and the answer to pick. */
public final class WordPair {
    public final String question;
    public final String answer;

    public WordPair(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
