/*
 * Holds one paper's search fields, each passed through OnlyIdeasRepository.clean in the
 * constructor. That cleaning rule fixes the form of every field readers see. Year and impact
 * factor stay strings, not numbers.
 */
package app.ui;

/** One paper found by a search; every field is cleaned and never null. */
public final class SearchResult {
    public final String title;
    public final String doi;
    public final String url;
    public final String pdfUrl;
    public final String summary;
    public final String year;
    public final String journal;
    public final String impactFactor;
    public final String keywords;

    /**
     * The nine strings come in a fixed order. Swapping two neighbours, such as url and pdfUrl,
     * compiles but files the values under the wrong names.
     */
    public SearchResult(String title, String doi, String url, String pdfUrl, String summary, String year, String journal, String impactFactor, String keywords) {
        this.title = OnlyIdeasRepository.clean(title);
        this.doi = OnlyIdeasRepository.clean(doi);
        this.url = OnlyIdeasRepository.clean(url);
        this.pdfUrl = OnlyIdeasRepository.clean(pdfUrl);
        this.summary = OnlyIdeasRepository.clean(summary);
        this.year = OnlyIdeasRepository.clean(year);
        this.journal = OnlyIdeasRepository.clean(journal);
        this.impactFactor = OnlyIdeasRepository.clean(impactFactor);
        this.keywords = OnlyIdeasRepository.clean(keywords);
    }
}
