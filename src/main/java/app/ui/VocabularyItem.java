package app.ui;

public final class VocabularyItem {
    public final String word;
    public final String meaning;
    public final String notes;

    public VocabularyItem(String word, String meaning, String notes) {
        this.word = word;
        this.meaning = meaning;
        this.notes = notes;
    }
}
