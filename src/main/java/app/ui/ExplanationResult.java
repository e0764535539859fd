/*
 * An immutable holder filled once through the constructor. Each value is stored as given: nulls
 * pass through, and the lists are the caller's own instances, so later changes to them show here.
 */
package app.ui;

import java.util.List;

/**
 * A ready explanation: lists hold VocabularyItem, GrammarPoint and String entries.
 */
public final class ExplanationResult {
    public final String title;
    public final String pronunciation;
    public final String summary;
    /**
     * Raw lists: entries are not type-checked, so readers must cast each one.
     */
    public final List vocabulary;
    public final List grammarPoints;
    public final List usageNotes;
    public final String gloss;
    public final String level;
    public final List warnings;

    public ExplanationResult(String title, String pronunciation, String summary, List vocabulary, List grammarPoints, List usageNotes, String gloss, String level, List warnings) {
        this.title = title;
        this.pronunciation = pronunciation;
        this.summary = summary;
        this.vocabulary = vocabulary;
        this.grammarPoints = grammarPoints;
        this.usageNotes = usageNotes;
        this.gloss = gloss;
        this.level = level;
        this.warnings = warnings;
    }
}
