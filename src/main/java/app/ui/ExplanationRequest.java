package app.ui;

/**
 * What POST /api/explain is asked about, read from an enhancement card: its text (title), the
 * enhancement language (author), the mother tongue (language), kind and id.
 */
public final class ExplanationRequest {
    public final String sourceId;
    public final String sourceType;
    public final String sourceLanguage;
    public final String text;
    public final String motherTongue;

    public ExplanationRequest(ShareLinks card) {
        this.sourceId = card.url;
        this.sourceType = card.kind;
        this.sourceLanguage = card.author;
        this.text = card.title;
        this.motherTongue = card.language;
    }
}
